/*
 * Declares the platform services the game calls: sign-in, achievement and score submission,
 * interstitial, video and banner ads, event logging, sharing, the privacy policy and rating. Game
 * code depends on this contract instead of on a platform implementation.
 */
package com.jallavo.twocrazyballs;

public interface AdsController {
    public boolean isSignedIn();
    public void signIn();
    public void signOut();
    public void incrementAchievement(String achievementId, int amount);
    public void unlockAchievement(String achievementId);
    public void submitScore(int score);
    public void showAchievement();
    public void showScore();
    public void showInterstitialAd(Runnable then);
    public void showVideoAd(Runnable then, Runnable otherwise);
    public void showBannerAd();
    public void hideBannerAd();
    public void logGameOverEvent(int score);
    public void logSessionCloseEvent(int score);

    void shareScreenshot(byte[] screenshotData);

    void shareScoreIntent(int score);

    void shareIntent();

    void showPrivacyPolicy();

    void rateGame();

    void pollVideoAd(Runnable then);
}
