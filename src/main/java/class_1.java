import javax.microedition.lcdui.Graphics;

/**
 * The text engine (class_3.field_272).
 */
public final class class_1 {

    final class_3 game;
    byte[][] field_35;
    byte[][] field_36;
    byte[] field_37;
    short[] field_38;
    short[] field_39;
    short[] field_40;
    byte[] field_41;
    byte[] field_45;
    short[] field_65;
    short[] field_66;

    class_1(class_3 game) {
        this.game = game;
    }

    void method_12() {
    }

    void method_13(int block) {
    }

    void method_14(int part) {
    }

    void method_15(int x, int y, int align, String text, int font) {
    }

    void method_16(int x, int y, int align, int textId, int font) {
    }

    void method_17(int x, int y, int align, int textId, int arg1, int arg2, int font) {
    }

    void method_18(Graphics g) {
    }

    void method_20(int entity, int x, int y) {
    }

    void method_21(int x, int y, int w, int h, int textId, int align, int font) {
    }

    void method_22(Graphics g, int firstLine) {
    }
}
