/*
 * Fills an avatar ImageView and a name TextView for one group ID, skipping either view if it is
 * null. Callers may chain setAvatarPlace and setAvatarStyle, then call showAvatarName, which looks
 * the group up through EaseGroupUtils on an IO thread and applies the result on the main thread.
 * The style and placeholder fields are read when the result arrives, not when the lookup starts.
 */
package com.hyphenate.easeui.controller;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.utils.EaseGroupUtils;
import com.renvafen.utils.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 根据环信群组ID，显示群组头像群组名
 */
public class EaseUIGroup {

    /**
     * Values for setAvatarStyle; any other value, including the default 0, selects the plain image
     * load.
     */
    public static final int AVATAR_STYLE_ROUND = 1;
    public static final int AVATAR_STYLE_CIRCLE = 2;

    private Context context;
    private String groupId;
    private ImageView ivGroupAvatar;
    private TextView tvGroupName;

    private int avatarStyle;
    /**
     * Drawable passed to ImageLoader as the placeholder; stays 0 unless setAvatarPlace is called.
     */
    private int avatarResId;

    public EaseUIGroup(Context context, String groupId, ImageView ivGroupAvatar, TextView tvGroupName) {
        this.context = context;
        this.groupId = groupId;
        this.ivGroupAvatar = ivGroupAvatar;
        this.tvGroupName = tvGroupName;
    }

    public EaseUIGroup setAvatarPlace(@DrawableRes int avatarResId) {
        this.avatarResId = avatarResId;
        return this;
    }

    public EaseUIGroup setAvatarStyle(int avatarStyle) {
        this.avatarStyle = avatarStyle;
        return this;
    }

    public EaseUIGroup showAvatarName() {
        // A null ID is replaced by an empty string because Observable.just rejects null items.
        if (groupId == null) {
            groupId = "";
        }

        Observable.just(groupId)
                .map(new Function<String, EaseGroup>() {
                    @Override
                    public EaseGroup apply(String s) throws Exception {
                        // RxJava 2 does not let map return null, so a group the lookup cannot find
                        // ends in onError instead of onNext.
                        return EaseGroupUtils.getGroupInfo(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe(new Observer<EaseGroup>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(EaseGroup group) {
                        if (ivGroupAvatar != null) {
                            // For example, after setAvatarStyle(AVATAR_STYLE_CIRCLE) the head
                            // image goes through loadCircleImage; with no style set, avatarStyle
                            // is 0 and the default branch runs.
                            switch (avatarStyle) {
                                case AVATAR_STYLE_ROUND:
                                    ImageLoader.loadRoundImage(context, ivGroupAvatar, group.getHeadImage(), avatarResId, 6);
                                    break;
                                case AVATAR_STYLE_CIRCLE:
                                    ImageLoader.loadCircleImage(context, ivGroupAvatar, group.getHeadImage(), avatarResId);
                                    break;
                                default:
                                    ImageLoader.loadImage(context, ivGroupAvatar, group.getHeadImage(), avatarResId);
                                    break;
                            }
                        }
                        if (tvGroupName != null) {
                            tvGroupName.setText(group.getGroupName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Because of safeSubscribe, an exception thrown inside onNext also lands
                        // here; the name view then falls back to the fixed group-chat label while
                        // the avatar is left as it was.
                        e.printStackTrace();
                        if (tvGroupName != null) {
                            tvGroupName.setText("群聊");
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return this;
    }

}
