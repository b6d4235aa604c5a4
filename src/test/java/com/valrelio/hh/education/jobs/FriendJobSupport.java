package com.valrelio.hh.education.jobs;

import com.valrelio.hh.education.R;
import com.valrelio.hh.education.ui.MainActivity;

/** What the friend and circle job tests share: seed users as the other people, the Mine tab. */
abstract class FriendJobSupport extends ImJobTestSupport {
    MainActivity main;
    String me;

    void logInAs(String phone) {
        main = startLoggedIn(phone, "pass14");
        me = id(phone);
    }

    /** Mine tab, then one of its entries. */
    void fromMine(int entry) {
        tap(main.getWindow().getDecorView(), R.id.mtv_mine);
        tap(main.getWindow().getDecorView(), entry);
    }
}
