/*
 * Stand-in for the phone's ad, sign-in, leaderboard, achievement, analytics and share services,
 * which are not rebuilt for the desktop. Every call is written to the log with its arguments. An ad
 * is always ready, a video is always watched to its end and an interstitial runs its callback at
 * once; signIn and signOut set what isSignedIn answers; everything else only logs.
 */
package com.jallavo.twocrazyballs.desktop;

import com.badlogic.gdx.Gdx;
import com.jallavo.twocrazyballs.AdsController;

public class DesktopAdsController implements AdsController {

    private static final String TAG = "AdsController";

    private boolean signedIn = false;

    private void log(String call) {
        Gdx.app.log(TAG, call);
    }

    @Override
    public boolean isSignedIn() {
        log("isSignedIn() = " + signedIn);
        return signedIn;
    }

    @Override
    public void signIn() {
        log("signIn()");
        signedIn = true;
    }

    @Override
    public void signOut() {
        log("signOut()");
        signedIn = false;
    }

    @Override
    public void incrementAchievement(String achievementId, int amount) {
        log("incrementAchievement(" + achievementId + ", " + amount + ")");
    }

    @Override
    public void unlockAchievement(String achievementId) {
        log("unlockAchievement(" + achievementId + ")");
    }

    @Override
    public void submitScore(int score) {
        log("submitScore(" + score + ")");
    }

    @Override
    public void showAchievement() {
        log("showAchievement()");
    }

    @Override
    public void showScore() {
        log("showScore()");
    }

    @Override
    public void showInterstitialAd(Runnable then) {
        log("showInterstitialAd()");
        then.run();
    }

    @Override
    public void showVideoAd(Runnable then, Runnable otherwise) {
        log("showVideoAd(): watched to its end");
        then.run();
    }

    @Override
    public void showBannerAd() {
        log("showBannerAd()");
    }

    @Override
    public void hideBannerAd() {
        log("hideBannerAd()");
    }

    @Override
    public void logGameOverEvent(int score) {
        log("logGameOverEvent(" + score + ")");
    }

    @Override
    public void logSessionCloseEvent(int score) {
        log("logSessionCloseEvent(" + score + ")");
    }

    @Override
    public void shareScreenshot(byte[] screenshotData) {
        log("shareScreenshot(" + screenshotData.length + " bytes)");
    }

    @Override
    public void shareScoreIntent(int score) {
        log("shareScoreIntent(" + score + ")");
    }

    @Override
    public void shareIntent() {
        log("shareIntent()");
    }

    @Override
    public void showPrivacyPolicy() {
        log("showPrivacyPolicy()");
    }

    @Override
    public void rateGame() {
        log("rateGame()");
    }

    @Override
    public void pollVideoAd(Runnable then) {
        log("pollVideoAd(): ready");
        then.run();
    }
}
