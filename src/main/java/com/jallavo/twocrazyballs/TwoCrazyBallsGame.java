/*
 * The entry game object owns one AssetManager that screens reach through getAssetManager, shows a
 * banner ad on create, then opens the loading screen.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.assets.AssetManager;

public class TwoCrazyBallsGame extends Game {

	private final AssetManager assetManager = new AssetManager();
	
	private AdsController adsController;

	//constructor
	public TwoCrazyBallsGame(AdsController adsController) {
		this.adsController = adsController;
	}
	
	@Override
	public void create () {
		//show the banner ad and start with the loading screen
		adsController.showBannerAd();
		setScreen(new LoadingStartScreen(this, this.adsController, false));
	}
	
	//getter
	public AssetManager getAssetManager() {
		return assetManager;
	}

	@Override
	public void dispose() {
		super.dispose();
		// super.dispose hides the current screen before the asset manager releases loaded assets.
		assetManager.dispose();
	}
}
