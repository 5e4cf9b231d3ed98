/*
 * Shared integer constants for game states, key codes and numeric limits; any class implementing
 * this interface can use them unqualified.
 */
package app.resource;

public interface GameConstants {
	/**
	 * The state values run consecutively from 1 to 30, so each value names exactly one state.
	 */
	int STATE_TITLE = 1;
	int STATE_HELP = 2;
	int STATE_BEGIN = 3;
	int STATE_STAGE_INFO = 4;
	int STATE_TEACH = 5;
	int STATE_BOSS_DIE = 6;
	int STATE_WIN = 7;
	int STATE_NOTICE = 8;
	int STATE_LOGOS = 9;
	int STATE_MUSIC = 10;
	int STATE_LOAD_MENU = 11;
	int STATE_MENU = 12;
	int STATE_EXIT = 13;
	int STATE_LOAD_SLOTS = 14;
	int STATE_SLOTS = 15;
	int STATE_LOAD_LEVEL = 16;
	int STATE_PLAY = 17;
	int STATE_CLEARED = 18;
	int STATE_FAILED = 19;
	int STATE_TWENTY = 20;
	int STATE_TWENTY_ONE = 21;
	int STATE_TWENTY_TWO = 22;
	int STATE_TWENTY_THREE = 23;
	int STATE_TWENTY_FOUR = 24;
	int STATE_TWENTY_FIVE = 25;
	int STATE_TWENTY_SIX = 26;
	int STATE_TWENTY_SEVEN = 27;
	int STATE_TWENTY_EIGHT = 28;
	int STATE_TWENTY_NINE = 29;
	int STATE_THIRTY = 30;
	/**
	 * KEY_FIRE and KEY_RIGHT share the value 5, so a test against one also matches the other.
	 */
	byte KEY_FIRE = 5;
	byte KEY_LEFT = 2;
	byte KEY_RIGHT = 5;
	int TIMER_LIMIT = 60;
	int SCORE_LIMIT = 500;
	int BIG_SCORE = 10000;
	int HUNDRED = 100;
	int SCREEN_HEIGHT_HALF = 240;
	int SPEED_LIMIT = 320;
	int SPEED_STEP = 120;
	int DELAY_MS = 160;
	int TILE_SIZE = 18;
	int MARGIN = 16;
	/**
	 * ZERO, ZERO_ALT and FLAG_NONE are all 0 and compare equal.
	 */
	int ZERO = 0;
	int ZERO_ALT = 0;
	int MAX_SPRITES = 240;
	int MAX_ENEMIES = 200;
	int FLAG_NONE = 0;
	int OFFSET_Y = 48;
	int LIFE_MAX = 5;
	int GRAVITY = -11;
}
