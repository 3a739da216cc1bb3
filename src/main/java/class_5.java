/**
 * The music player (class_3.field_300).
 */
public final class class_5 {

    class_5(String contentType) {
    }

    void method_375() {
    }

    int method_376() {
        return 0;
    }

    void method_377() {
    }

    void method_378(int setting) {
    }
}
