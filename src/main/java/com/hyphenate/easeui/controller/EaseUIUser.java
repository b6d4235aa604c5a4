/*
 * Same flow as the group variant, keyed by a user ID: EaseUserUtils.getUserInfo runs on an IO
 * thread, and the main thread then loads the head image in the chosen style and sets the user
 * name, skipping whichever view is null. The setters return this so configuration can be chained
 * before showUserAvatarName.
 */
package com.hyphenate.easeui.controller;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.renvafen.utils.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 根据环信ID，显示用户头像和昵称
 */

public class EaseUIUser {

    public static final int AVATAR_STYLE_ROUND = 1;
    public static final int AVATAR_STYLE_CIRCLE = 2;

    private Context context;
    private String easeId;
    private ImageView ivUserAvatar;
    private TextView tvUserName;
    /**
     * Compared against AVATAR_STYLE_ROUND and AVATAR_STYLE_CIRCLE; the default 0 matches neither
     * and gives an unstyled image.
     */
    private int avatarStyle;
    private int avatarResId;

    public EaseUIUser(Context context, String easeId, ImageView ivUserAvatar, TextView tvUserName) {
        this.context = context;
        this.easeId = easeId;
        this.ivUserAvatar = ivUserAvatar;
        this.tvUserName = tvUserName;
    }

    public EaseUIUser setAvatarPlace(@DrawableRes int avatarResId) {
        this.avatarResId = avatarResId;
        return this;
    }

    public EaseUIUser setAvatarStyle(int avatarStyle) {
        this.avatarStyle = avatarStyle;
        return this;
    }

    public EaseUIUser showUserAvatarName() {
        // Observable.just throws on a null item, so the ID is normalised to an empty string first.
        if (easeId == null) {
            easeId = "";
        }

        Observable.just(easeId)
                .map(new Function<String, EaseUser>() {
                    @Override
                    public EaseUser apply(String s) throws Exception {
                        // A null result from getUserInfo is rejected by map and turns into
                        // onError.
                        return EaseUserUtils.getUserInfo(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe(new Observer<EaseUser>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(EaseUser user) {
                        // avatarStyle and avatarResId are read here at delivery time, so a setter
                        // called after showUserAvatarName but before the lookup finishes still
                        // takes effect.
                        if (ivUserAvatar != null) {
                            switch (avatarStyle) {
                                case AVATAR_STYLE_ROUND:
                                    ImageLoader.loadRoundImage(context, ivUserAvatar, user.getHeadImage(), avatarResId, 6);
                                    break;
                                case AVATAR_STYLE_CIRCLE:
                                    ImageLoader.loadCircleImage(context, ivUserAvatar, user.getHeadImage(), avatarResId);
                                    break;
                                default:
                                    ImageLoader.loadImage(context, ivUserAvatar, user.getHeadImage(), avatarResId);
                                    break;
                            }
                        }
                        if (tvUserName != null) {
                            tvUserName.setText(user.getUserName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike the group variant, no fallback name is set, so after a failed
                        // lookup both views keep whatever they showed before.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return this;
    }
}
