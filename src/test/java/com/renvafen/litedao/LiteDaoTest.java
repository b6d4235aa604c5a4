/*
 * Round trip through LiteDao with a module that names the database file, one stored class and
 * version 2. LiteDao.initialize must run before any DataSupport call; changing dbName and calling
 * refreshLiteDao switches every later call to another file.
 */
package com.renvafen.litedao;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvafen.litedao.annotation.Column;
import com.renvafen.litedao.crud.DataSupport;
import com.renvafen.litedao.parser.LiteDaoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiteDaoTest {

    /** Shaped like the app's Kotlin data classes: final fields, one all-fields constructor. */
    public static class Contact extends DataSupport {
        private final String easeId;
        private final Integer status;
        private final double score;
        private final boolean isRead;
        /**
         * Ignored column: saved as true, read back null.
         */
        @Column(ignore = true)
        private final Boolean isFriend;

        public Contact(String easeId, Integer status, double score, boolean isRead, Boolean isFriend) {
            this.easeId = easeId;
            this.status = status;
            this.score = score;
            this.isRead = isRead;
            this.isFriend = isFriend;
        }
    }

    /**
     * getDbName reads this field on each call, so reassigning it before refreshLiteDao picks
     * another file.
     */
    private String dbName = "1_user.db";

    private final LiteDaoModule module = new LiteDaoModule() {
        @Override public String getDbName() { return dbName; }
        @Override public List<Class<?>> getClassList() { return Collections.<Class<?>>singletonList(Contact.class); }
        @Override public int getVersion() { return 2; }
    };

    @Test
    public void roundTripAndSwitchDatabase() {
        LiteDao.initialize(RuntimeEnvironment.getApplication(), module);

        // saveOrUpdate updates the rows matching the where clause, or inserts when none match.
        // SQLite compares column names without regard to case, so easeid names the easeId column.
        assertTrue(new Contact("a", 2, 1.5, false, true).saveOrUpdate("easeid = ?", "a"));
        assertTrue(new Contact("b", null, 0, true, null).saveOrUpdate("easeid = ?", "b"));
        // same key: the row is updated, not added
        assertTrue(new Contact("a", 1, 2.5, true, true).saveOrUpdate("easeid = ?", "a"));

        List<Contact> all = DataSupport.findAll(Contact.class);
        // There are two rows because the third save changed row "a" instead of adding one.
        assertEquals(2, all.size());
        Contact a = DataSupport.where("easeid = ?", "a").findFirst(Contact.class);
        assertEquals("a", a.easeId);
        assertEquals(Integer.valueOf(1), a.status);
        assertEquals(2.5, a.score, 0);
        assertTrue(a.isRead);
        assertNull(a.isFriend);
        // findLast still gives "b" although "a" was written after it, so updating a row does not
        // move it to the end.
        Contact b = DataSupport.findLast(Contact.class);
        assertEquals("b", b.easeId);
        assertNull(b.status);
        // The string "1" matches the Integer column holding 1; b's null status does not match.
        assertEquals(1, DataSupport.where("status = ?", "1").count(Contact.class));

        // deleteAll returns the number of rows removed.
        assertEquals(1, DataSupport.deleteAll(Contact.class, "easeid = ?", "a"));
        assertNull(DataSupport.where("easeid = ?", "a").findFirst(Contact.class));

        // another user: another file, empty; back again: the first user's row is still there
        dbName = "2_user.db";
        LiteDao.refreshLiteDao();
        // The second file starts empty.
        assertNull(DataSupport.findLast(Contact.class));
        assertEquals(0, DataSupport.where("easeid = ?", "b").count(Contact.class));
        dbName = "1_user.db";
        LiteDao.refreshLiteDao();
        assertEquals("b", DataSupport.findLast(Contact.class).easeId);
        assertFalse(DataSupport.findAll(Contact.class).isEmpty());
    }
}
