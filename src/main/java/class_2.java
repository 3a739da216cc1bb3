/**
 * The game data and simulation core that class_3 drives (class_3.field_271).
 */
public final class class_2 {

    class_3 game;

    byte[][][] terrainLayers;
    byte[][][] minimap;
    byte[][][] sprites;
    byte[][] labels;
    byte[] cursorA;
    byte[] cursorB;
    byte[] cursorC;
    byte[] cursorD;
    byte[][][] cursorE;
    byte[] cursorF;
    byte[][][] cursorG;
    byte[] cursorH;
    byte[][] field_102;
    boolean[] cursorJ;
    byte[][] cursorK;
    short[] cursorL;
    byte[] cursorM;
    byte[][] cursorN;
    byte[][] field_234;
    byte[][] field_235;
    byte[] field_245;
    byte[] cursorR;

    byte field_111;
    byte field_112;
    byte[] field_138;
    int field_139;
    int field_140;
    int field_150;
    int field_154;
    byte field_203;
    byte field_239;
    byte field_240;
    byte field_241;
    byte field_247;
    byte field_248;
    byte field_251;
    int field_252;
    int field_262;

    void init(class_3 game) {
        this.game = game;
    }

    void method_24() {
    }

    void method_47() {
    }

    void method_48() {
    }

    void method_49() {
    }

    byte method_69(int building) {
        return 0;
    }

    void method_82(int mode, int limit, int x, int y) {
    }

    void method_90() {
    }

    boolean method_109(int kind) {
        return false;
    }

    void method_116(int building) {
    }

    void method_118(int unit) {
    }

    void method_136(int unit) {
    }

    boolean method_149(int building) {
        return true;
    }

    void method_150(byte building) {
    }

    void method_152(int building) {
    }

    void method_168() {
    }

    void method_169() {
    }

    void method_187(int count, int x, int y, int side, int variant) {
    }

    void method_188() {
    }

    void method_189() {
    }

    void method_190(int x, int y, int radius) {
    }

    void method_191(int x, int y, int w, int h) {
    }

    void method_196(int kind, int unit, int arg) {
    }

    void method_198() {
    }
}
