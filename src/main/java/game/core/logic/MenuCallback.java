/*
 * Declares what the engine calls on its canvas: one draw method for each screen it can show, each
 * handed the images, strings and byte, short and int tables that screen needs, plus callbacks for
 * exit, reload, restart, new game and continue. The callbacks take no arguments and the draw
 * methods return nothing, so every exchange runs through the arrays passed in. Arrays are passed
 * as references, so a write into one inside an implementation changes the caller's array too.
 */
package game.core.logic;

import javax.microedition.lcdui.Image;

/**
 * The canvas as the engine sees it: the screens it draws and the buffers it keeps.
 */
public interface MenuCallback {

    void setState(int[] st);

    void drawNotice();

    void drawRevealedPair(Image[] imgs);

    void drawTitle(Image[] imgs);

    void drawMusicOption(byte[] settings);

    /**
     * drawPanel and drawGameScene both take menuPath, cursor, settings and helpFrames, so the same
     * menu state can be drawn over a panel or over play.
     */
    void drawPanel(Image[] imgs, byte[] menuPath, byte[] cursor, byte[] settings, Image[] imgs2,
        String[][] strs1, String[] strs2, byte[][] bss, Image[][] imgs3,
        String str, Image img, Image[] imgs4, byte[] helpFrames, byte[][] bss2);

    void drawMenuLoading(Image[] imgs);

    void drawSlotsLoading(Image[] imgs);

    void drawStatusScreen(byte[] settings, Image[] imgs, byte[][] bss, Image[] imgs2,
        byte[][] bss2, Image[] imgs3, byte[][][] bss3, short[][] sss, byte[][][] bss4);

    void drawGameFrame(Image[] imgs, int spacing, short[][] sss1, short[][] sss2,
        Image[] imgs2, String[] strs, Image[] imgs3, byte[][] bss,
        byte[][] bss2, short[][] sss3, Image[] imgs4, byte[][][] bss3,
        Image[] imgs5, byte[][] bss4, byte[] markers, byte[] settings, byte gtype, byte[][] bss5);

    void drawLevelLoading(Image[] imgs);

    void drawLevelStart(int[] course, String[] strs, Image[] imgs, byte[] settings, int mapIndex);

    /**
     * Moving entries arrive as SpriteList and EffectList arguments, which are growable lists of
     * byte[] records, next to fixed arrays for the cells and the images the scene needs.
     */
    void drawGameScene(byte[][] bss1, byte[][] ns1, byte[][] cells, short[][] sss,
        Image[][] imgs1, Image[] imgs2, byte[] menuPath, byte[] cursor,
        byte[] settings, Image[] imgs3, byte overlay, String[][] ss,
        byte[] bsFace, Image[] imgs5, byte[][][] bss3, SpriteList pList,
        Image[] imgs6, byte[][] bss5, Image[][] imgs7, SpriteList uList,
        Image[][] imgs8, Image[] imgs9, byte[][][] bss6, byte[][][] bss7,
        byte[][] bss8, Image[] imgs10, SpriteList bList, byte[][] bss9,
        Image[] imgs11, int[][] iss1, int[][] iss2, Image[] imgs12,
        byte[] cellFrames, EffectList eList, byte[][][] bss10, EffectList sList,
        byte[][][] bss11, EffectList plsList, byte[] shotFrames, int[] gameStatus,
        String[] strs4, int[] portraitIds, int[][] iss3, int[][] iss4,
        DialogState dState, byte[] faceIndex, SpriteList orbList, byte[][] bss12,
        String[] strs5, byte[] helpFrames, int mapIndex);

    /**
     * drawLevelCleared and drawGameOver share their first seven parameter types in the same order,
     * an int[] then images and byte tables, so one implementation pattern can serve both closing
     * screens.
     */
    void drawLevelCleared(int[] dState, Image[] imgs1, byte[] ns,
        Image[] imgs2, byte[][] bss, Image[][] imgs3, Image[] imgs4,
        byte[][][] bss2, String word, int spacing,
        short[][] sss, short[][] sss2, Image[] imgs5, String[] strs,
        short[][] sss5);

    void drawGameOver(int[] dState, Image[] imgs1, byte[] ns,
        Image[] imgs2, byte[][] bss, Image[][] imgs3, Image[] imgs4,
        String word, Image[] imgs5, byte[][] bss2);

    void drawSplash(Image img, byte[] ns, Image[] imgs1, Image[] imgs2);

    void requestExit();

    void onReload();

    void onRestart();

    void onNewGame();

    void onContinue();
}
