import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Loader {
    class_3 game;

    /**
     * The first 11 sizes are the short tables and the next 25 are the byte tables. Both loaders
     * walk them in this order.
     */
    short[] sizes = new short[]{119, 1308, 162, 162, 2782, 146, 1071, 6903, 823, 1729, 5573, 119, 1308, 1308, 1308, 162, 162, 162, 2782, 2782, 146, 1071, 1071, 6903, 6903, 6903, 823, 1729, 42, 5573, 5573, 1829, 1829, 1829, 1829, 1829};
    byte group;
    byte[] counts = new byte[]{31, 6, 12};
    String[] paths = new String[]{"/pi0", "/pi9", "/pi8"};
    public Loader(class_3 game){
        this.game = game;
        // allocateArrays must come first. loadTables runs V4Screen.method_0, so V4Screen.init must
        // have run before this constructor.
        allocateArrays();
        setupLayout();
        readAppProperties();
        // loadImages reads group. Only groups 0 and 1 are loaded here.
        group = 0;
        loadImages();
        group = 1;
        loadImages();
        loadTables();
        loadPackedData();
        initText();
        loadSoundData();
        loadMap();
    }

    private void allocateArrays(){
        System.gc();
        Thread.yield();
        int j = 0;
        game.field_429 = new short[11][];
        game.field_430 = new byte[25][];
        for(int i = 0; i <= 24; i++){
            // Byte table i takes sizes[i + 11], the same entry loadTables reads for it.
            game.field_430[i] = new byte[sizes[j + 11]];
            if(i <= 10){
                game.field_429[i] = new short[sizes[j]];
            }
            j++;
        }
        System.gc();
        Thread.yield();
        game.field_428 = new Image[3][];
        game.field_428[2] = new Image[1];
    }

    private void loadTables(){
        System.gc();
        Thread.yield();
        try{
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(V4Screen.res("/pd0")));
            // The leading byte is skipped.
            dataInputStream.readByte();
            int j = 0;
            int i = 0;
            for(i = 0; i <= 10; i++){
                for(int k = 0; k < sizes[j]; k++){
                    // j carries on from the short tables, so the byte tables start at sizes[11].
                    game.field_429[i][k] = dataInputStream.readShort();
                }
                 j++;
                 game.method_245(1);
             }

             for(i = 0; i <= 24; i++){
                 for(int k = 0; k < sizes[j]; k++){
                     game.field_430[i][k] = dataInputStream.readByte();
                 }
                 j++;
                 game.method_245(1);
             }
             dataInputStream.close();
             // Read before method_0, which rescales entries of table 23, so rh uses the loaded
             // value.
             int rh = game.field_430[23][game.field_429[10][game.field_429[9][552]&8191] & 8191] + 9;
             V4Screen.method_0(game.field_429, game.field_430);
             class_3.field_545 = rh;
             // The screen width, minus twice table 1's entry 1012, divided by rh.
             class_3.field_544 = (V4Screen.pick(320, 240) - game.field_430[1][1012] * 2) / class_3.field_545;

        }catch(Exception ignored){

        }
    }

    private void setupLayout(){
        try{
            System.gc();
            Thread.yield();
            game.field_347 = V4Screen.pick(208, 288);
            game.field_403 = (byte)V4Screen.tilesW();
            // Rounds up to 16-pixel rows: 208 gives 13 and 288 gives 18.
            game.field_404 = (byte)((game.field_347 - 1) / 16 + 1);
            game.field_351 = (byte)(game.field_403 >> 1);
            game.field_353 = (byte)(game.field_404 >> 1);
            game.field_355 = game.field_351;
            game.field_356 = game.field_353;
            game.field_389 = new int[]{V4Screen.bufW(), V4Screen.bufW(), V4Screen.width(), V4Screen.width(), V4Screen.width(), V4Screen.width(), 68, V4Screen.width(), 68, 63, V4Screen.width(), V4Screen.width(), V4Screen.width()};
            game.field_390 = new int[]{V4Screen.pick(272, 352), V4Screen.pick(208, 288), 22, 48, 22, 48, 55, 86, 49, 55, 38, 0, 0};
            game.field_391 = new int[13];
            game.field_391[2] = V4Screen.pick(208, 288);
            game.field_391[3] = V4Screen.pick(208, 288);
            game.field_391[4] = V4Screen.pick(230, 310);
            game.field_391[5] = V4Screen.pick(230, 310);
            game.field_391[7] = V4Screen.pick(230, 310);
            game.field_391[10] = V4Screen.pick(230, 310);
            game.field_392 = new int[13];
            game.field_392[1] = 16;
            game.field_392[4] = V4Screen.pick(218, 298);
            game.field_392[5] = V4Screen.pick(192, 272);
            game.field_392[7] = V4Screen.pick(154, 234);
            game.field_392[10] = V4Screen.pick(202, 282);
            game.field_392[11] = V4Screen.pick(240, 320);
            game.field_393 = new byte[13];
            game.field_393[1] = 1;
            game.field_393[6] = 2;
            game.field_393[8] = 2;
            game.field_393[9] = 2;
            game.field_394 = new byte[13];
            game.field_394[2] = 6;
            // In smooth mode the buffer is 56 wider and 48 taller than the view. Otherwise it is
            // bufW by the view height.
            class_3.field_395[game.field_393[1]] = TouchInput.smooth ? Image.createImage(V4Screen.width() + 44 + 12, V4Screen.pick(208, 288) + 48) : Image.createImage(V4Screen.bufW(), V4Screen.pick(208, 288));
            class_3.field_396[game.field_393[1]] = class_3.field_395[game.field_393[1]].getGraphics();
            // 68x55 matches slot 6 in the width and height tables.
            class_3.field_395[game.field_393[6]] = Image.createImage(68, 55);
            class_3.field_396[game.field_393[6]] = class_3.field_395[game.field_393[6]].getGraphics();
            game.field_562 = game.field_390[2];
        }catch(Exception e){
        }
    }

    private void loadImages(){
        System.gc();
        Thread.yield();
        byte count = counts[group];
        try{
            System.gc();
            Thread.yield();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(V4Screen.res(paths[group])));
            byte[] data = new byte[62502];
            readAll(stream, data, 0, data.length);
            stream.close();
            int i = 0;

            // Each entry is a two-byte big-endian length followed by the image bytes
            for(byte n = 0; n < count; ++n) {
                // The first entry also allocates the group's image array.
                int high = data[i++] & 255;
                if (n == 0) {
                    game.field_428[group] = new Image[count];
                }

                if (high == 255) {
                    return;
                }

                short length = (short)(high << 8 | data[i++] & 255);

                try {
                    // Entries 27 and up are stepped over without being decoded. A failed image
                    // leaves its slot null and loading goes on.
                    if(n < 27)
                        game.field_428[group][n] = Image.createImage(data, i, length);

                } catch (Exception ignored) {
                }
                i += length;
                game.method_245(2);
                System.gc();
                Thread.yield();
            }
        }catch (Exception ignored){}
    }
    private void initText(){
        System.gc();
        Thread.yield();
        game.field_272 = new TextEngine(game);

        game.field_272.field_45 = new byte[122];
        game.field_272.queuedFont = new byte[33];
        game.field_272.field_35 = new byte[33][25];
        game.field_272.field_36 = new byte[33][25];
        game.field_272.field_37 = new byte[33];
        game.field_272.queuedX = new short[33];
        game.field_272.queuedY = new short[33];
        game.field_272.queuedAlign = new short[33];
        game.field_272.field_65 = new short[250];
        game.field_272.field_66 = new short[250];
        game.field_272.loadPart(0);

    }

    private void loadPackedData(){
        System.gc();
        Thread.yield();
        game.field_292 = new byte[19483];
        game.field_293 = new short[317];
        game.field_294 = new short[570];
        game.field_295 = new short[5];
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream("/a");
            if (inputStream != null) {
                game.field_295[0] = game.field_293[0] = 0;
                // There are 317 little-endian lengths. The offsets are running sums, so entry i
                // starts at field_293[i].
                for (int i = 0; i < 317; i++) {
                    int low = inputStream.read() & 0xFF;
                    int length = ((inputStream.read() & 0xFF) << 8) + low;
                    if (i < 316)
                        game.field_293[i + 1] = (short)(game.field_293[i] + length);
                    if (length > 0)
                        readAll(inputStream, game.field_292, game.field_293[i], length);
                }
                // Five lists of little-endian shorts, each starting at field_295[k].
                for (int k = 0; k < 5; k++) {
                    int low = inputStream.read() & 0xFF;
                    int length = ((inputStream.read() & 0xFF) << 8) + low;
                    if (k < 4)
                        game.field_295[k + 1] = (short)(game.field_295[k] + length);
                    for (int p = 0; p < length; p++) {
                        int lowValue = inputStream.read() & 0xFF;
                        game.field_294[game.field_295[k] + p] = (short)(((inputStream.read() & 0xFF) << 8) + lowValue);
                    }
                }
            }
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
        }
    }

    /** Reads until len bytes are in or the stream ends; one read call may return fewer. */
    private static void readAll(InputStream in, byte[] b, int off, int len) throws IOException {
        for (int n; len > 0 && (n = in.read(b, off, len)) > 0; off += n, len -= n) {
        }
    }

    private void loadSoundData() {
        try {
            System.gc();
            Thread.yield();
            class_3.field_584 = new short[]{8014, 6315, 5648, 3405, 3234};
            // Running sums of the lengths: 0, 8014, 14329, 19977, 23382, with 23382 + 3234 =
            // 26616, the buffer size.
            class_3.field_585 = new short[]{0, 8014, 14329, 19977, 23382};
            class_3.field_586 = new byte[26616];
            game.field_299 = new byte[]{0, 1, 2, 3, 4, 4};
            InputStream inputStream = this.getClass().getResourceAsStream("/sa");
            readAll(inputStream, class_3.field_586, 0, 26616);
            inputStream.close();
        } catch (Exception ignored) {}
    }

    private void loadMap(){
        game.field_568 = new int[]{0, 2545, 6965, 10649, 15487, 22633, 27261, 31708, 35466, 39214, 42381, 46313, 51039, 54322, 57618};
        game.field_569 = new byte[60458];
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/ma"));
            // readFully throws unless the whole map is present. This is the only loader whose
            // failure leaves the constructor.
            in.readFully(game.field_569);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private void readAppProperties(){
        System.gc();
        Thread.yield();
        game.field_410 = new byte[9983];
        game.field_405 = new byte[112][112];
        game.field_406 = new byte[112][112];
        game.field_348 = new int[3][4];
        try {
            game.field_285 = game.field_270.getAppProperty("MIDlet-Version");
            // A missing property throws here, so Cheat-Support is left unread and keeps its
            // default.
            game.field_286 = game.field_270.getAppProperty("GameLinkEnabled").equals("true");
            game.field_269 = game.field_270.getAppProperty("Cheat-Support").equals("on");
        } catch (Exception e) {
        }

        if (game.field_286) {
            game.field_442 = 1;
        }
    }
}
