package jp.peldevo.android.fruitsmiraclefree;

/**
 * Mode handed to GameView.startGame, which passes it to the game thread.
 */
enum EnumGameMode {
	/**
	 * コンティニュー
	 */
	 Continue,
	/**
	 * ランキング
	 */
	 Ranking,
	/**
	 * エンドレス
	 */
	 Endless;
}
