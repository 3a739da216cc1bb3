/*
 * Fills a GameCanvas with everything it needs at start-up. The constructor runs a fixed sequence
 * of private steps. They allocate arrays, set screen geometry from V4Screen, read app properties
 * and decode two image packs. They then read the /pd0 drawing tables, the /a packed tables and
 * lists, the /sa sound bank and the /ma map. Each step writes straight into fields of the shared
 * game object or GameCanvas statics, and game.advanceLoading is called as tables and images are
 * read. Several steps swallow their exceptions, so a missing resource leaves zero-filled arrays;
 * loadMap instead rethrows.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Loader {
    GameCanvas game;

    /**
     * Entries 0..10 are the lengths of the 11 short tables and entries 11..35 the lengths of the
     * 25 byte tables, in the order /pd0 stores them. allocateArrays and loadTables both walk this
     * array with one running index, so each allocated length matches the number of values read.
     */
    short[] sizes = new short[]{119, 1308, 162, 162, 2782, 146, 1071, 6903, 823, 1729, 5573, 119, 1308, 1308, 1308, 162, 162, 162, 2782, 2782, 146, 1071, 1071, 6903, 6903, 6903, 823, 1729, 42, 5573, 5573, 1829, 1829, 1829, 1829, 1829};
    /**
     * Selects the entry of counts and paths used by the next loadImages call; the constructor sets
     * it to 0, then 1.
     */
    byte group;
    /**
     * Entries per image pack; group 0 lists 31, though loadImages stores only the first 27 of
     * them.
     */
    byte[] counts = new byte[]{31, 6, 12};
    String[] paths = new String[]{"/pi0", "/pi9", "/pi8"};
    public Loader(GameCanvas game){
        this.game = game;
        // allocateArrays must come first. loadTables runs V4Screen.layoutPortrait, so V4Screen.init must
        // have run before this constructor.
        allocateArrays();
        setupLayout();
        readAppProperties();
        // group must be set before each loadImages call, since that method reads counts and paths
        // through it.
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
        // drawShorts[i] takes sizes[i] and drawBytes[i] takes sizes[i + 11]; only the first 11
        // iterations also allocate a short table.
        game.drawShorts = new short[11][];
        game.drawBytes = new byte[25][];
        for(int i = 0; i <= 24; i++){
            game.drawBytes[i] = new byte[sizes[j + 11]];
            if(i <= 10){
                game.drawShorts[i] = new short[sizes[j]];
            }
            j++;
        }
        System.gc();
        Thread.yield();
        // images[0] and images[1] are created later by loadImages; slot 2 gets a one-image array
        // here.
        game.images = new Image[3][];
        game.images[2] = new Image[1];
    }

    private void loadTables(){
        System.gc();
        Thread.yield();
        // A failure stops reading at that point: tables keep what was read so far, and listSpacing
        // and listMaxShown stay unset.
        try{
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(V4Screen.res("/pd0")));
            // Skips a one-byte header before the first short table.
            dataInputStream.readByte();
            int j = 0;
            int i = 0;
            // Short tables 0..10 are read first, then the byte tables continue with j from 11,
            // giving 36 advanceLoading(1) steps in all.
            for(i = 0; i <= 10; i++){
                for(int k = 0; k < sizes[j]; k++){
                    game.drawShorts[i][k] = dataInputStream.readShort();
                }
                 j++;
                 game.advanceLoading(1);
             }

             for(i = 0; i <= 24; i++){
                 for(int k = 0; k < sizes[j]; k++){
                     game.drawBytes[i][k] = dataInputStream.readByte();
                 }
                 j++;
                 game.advanceLoading(1);
             }
             dataInputStream.close();
             // Read before layoutPortrait, which rescales entries of table 23, so rh uses the loaded
             // value.
             int rh = game.drawBytes[23][game.drawShorts[10][game.drawShorts[9][552]&8191] & 8191] + 9;
             V4Screen.layoutPortrait(game.drawShorts, game.drawBytes);
             GameCanvas.listSpacing = rh;
             // Rows that fit in the list. With drawBytes[1][1012] = 10 and a spacing of 20 in
             // landscape, (320 - 20) / 20 = 15.
             GameCanvas.listMaxShown = (V4Screen.pick(320, 240) - game.drawBytes[1][1012] * 2) / GameCanvas.listSpacing;

        }catch(Exception ignored){

        }
    }

    private void setupLayout(){
        try{
            System.gc();
            Thread.yield();
            game.viewHeight = V4Screen.pick(208, 288);
            game.viewCols = (byte)V4Screen.tilesW();
            // Rounds viewHeight / 16 up: 208 gives 13 rows, 288 gives 18.
            game.viewRows = (byte)((game.viewHeight - 1) / 16 + 1);
            // The cursor starts on the middle tile, e.g. column 7 of 15 in a 320-wide landscape,
            // and the home fields remember that spot.
            game.cursorX = (byte)(game.viewCols >> 1);
            game.cursorY = (byte)(game.viewRows >> 1);
            game.cursorHomeX = game.cursorX;
            game.cursorHomeY = game.cursorY;
            // Index k of areaWidths, areaHeights, areaY, field_392, areaBuffer and areaOverlap all
            // describe the same one of 13 screen areas.
            game.areaWidths = new int[]{V4Screen.bufW(), V4Screen.bufW(), V4Screen.width(), V4Screen.width(), V4Screen.width(), V4Screen.width(), 68, V4Screen.width(), 68, 63, V4Screen.width(), V4Screen.width(), V4Screen.width()};
            game.areaHeights = new int[]{V4Screen.pick(272, 352), V4Screen.pick(208, 288), 22, 48, 22, 48, 55, 86, 49, 55, 38, 0, 0};
            game.areaY = new int[13];
            game.areaY[2] = V4Screen.pick(208, 288);
            game.areaY[3] = V4Screen.pick(208, 288);
            game.areaY[4] = V4Screen.pick(230, 310);
            game.areaY[5] = V4Screen.pick(230, 310);
            game.areaY[7] = V4Screen.pick(230, 310);
            game.areaY[10] = V4Screen.pick(230, 310);
            game.field_392 = new int[13];
            game.field_392[1] = 16;
            game.field_392[4] = V4Screen.pick(218, 298);
            game.field_392[5] = V4Screen.pick(192, 272);
            game.field_392[7] = V4Screen.pick(154, 234);
            game.field_392[10] = V4Screen.pick(202, 282);
            game.field_392[11] = V4Screen.pick(240, 320);
            // Maps an area to a GameCanvas.buffers slot: area 1 uses buffer 1, areas 6, 8 and 9
            // share buffer 2, and the rest stay 0.
            game.areaBuffer = new byte[13];
            game.areaBuffer[1] = 1;
            game.areaBuffer[6] = 2;
            game.areaBuffer[8] = 2;
            game.areaBuffer[9] = 2;
            game.areaOverlap = new byte[13];
            game.areaOverlap[2] = 6;
            // With TouchInput.smooth the map buffer is 56 pixels wider and 48 taller than the
            // visible area; otherwise it is bufW by the view height.
            GameCanvas.buffers[game.areaBuffer[1]] = TouchInput.smooth ? Image.createImage(V4Screen.width() + 44 + 12, V4Screen.pick(208, 288) + 48) : Image.createImage(V4Screen.bufW(), V4Screen.pick(208, 288));
            GameCanvas.bufferGraphics[game.areaBuffer[1]] = GameCanvas.buffers[game.areaBuffer[1]].getGraphics();
            GameCanvas.buffers[game.areaBuffer[6]] = Image.createImage(68, 55);
            GameCanvas.bufferGraphics[game.areaBuffer[6]] = GameCanvas.buffers[game.areaBuffer[6]].getGraphics();
            // The top bar takes area 2's height, 22 pixels.
            game.topBarHeight = game.areaHeights[2];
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
            // The whole pack must fit this fixed 62502-byte buffer; readAll stops at end of stream
            // and leaves the rest zero.
            byte[] data = new byte[62502];
            readAll(stream, data, 0, data.length);
            stream.close();
            int i = 0;

            // Each entry is a two-byte big-endian length followed by the image bytes
            for(byte n = 0; n < count; ++n) {
                int high = data[i++] & 255;
                // The array is made on the first entry, before the terminator check, so a pack
                // that starts with 255 still yields an array of count empty slots.
                if (n == 0) {
                    game.images[group] = new Image[count];
                }

                // A high length byte of 255 ends the pack before count entries.
                if (high == 255) {
                    return;
                }

                short length = (short)(high << 8 | data[i++] & 255);

                try {
                    // Entries from 27 on are not decoded but are still stepped over below, so the
                    // offsets of later entries stay right.
                    if(n < 27)
                        game.images[group][n] = Image.createImage(data, i, length);

                } catch (Exception ignored) {
                }
                i += length;
                game.advanceLoading(2);
                System.gc();
                Thread.yield();
            }
        }catch (Exception ignored){}
    }
    private void initText(){
        System.gc();
        Thread.yield();
        game.textEngine = new TextEngine(game);

        // Sizes the TextEngine buffers before loadPart(0) fills them; the 33-entry arrays are
        // parallel, one slot per queued item.
        game.textEngine.field_45 = new byte[122];
        game.textEngine.queuedFont = new byte[33];
        game.textEngine.field_35 = new byte[33][25];
        game.textEngine.field_36 = new byte[33][25];
        game.textEngine.field_37 = new byte[33];
        game.textEngine.queuedX = new short[33];
        game.textEngine.queuedY = new short[33];
        game.textEngine.queuedAlign = new short[33];
        game.textEngine.field_65 = new short[250];
        game.textEngine.field_66 = new short[250];
        game.textEngine.loadPart(0);

    }

    private void loadPackedData(){
        System.gc();
        Thread.yield();
        // Fixed capacities: 19483 bytes for the 317 tables and 570 shorts for the 5 lists; the
        // lengths in /a must fit within them.
        game.tables = new byte[19483];
        game.tableStart = new short[317];
        game.shortLists = new short[570];
        game.listStart = new short[5];
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream("/a");
            // If /a is missing, every array stays zero and the offsets stay 0.
            if (inputStream != null) {
                game.listStart[0] = game.tableStart[0] = 0;
                // There are 317 little-endian lengths. The offsets are running sums, so entry i
                // starts at tableStart[i].
                for (int i = 0; i < 317; i++) {
                    int low = inputStream.read() & 0xFF;
                    int length = ((inputStream.read() & 0xFF) << 8) + low;
                    // Each length is followed directly by that table's bytes. Lengths 10 then 4
                    // give tableStart[1] = 10 and tableStart[2] = 14; a zero length reads nothing.
                    if (i < 316)
                        game.tableStart[i + 1] = (short)(game.tableStart[i] + length);
                    if (length > 0)
                        readAll(inputStream, game.tables, game.tableStart[i], length);
                }
                // Five lists of little-endian shorts, each starting at listStart[k].
                for (int k = 0; k < 5; k++) {
                    int low = inputStream.read() & 0xFF;
                    int length = ((inputStream.read() & 0xFF) << 8) + low;
                    if (k < 4)
                        game.listStart[k + 1] = (short)(game.listStart[k] + length);
                    // Here length counts shorts, not bytes; each short takes two bytes, low byte
                    // first.
                    for (int p = 0; p < length; p++) {
                        int lowValue = inputStream.read() & 0xFF;
                        game.shortLists[game.listStart[k] + p] = (short)(((inputStream.read() & 0xFF) << 8) + lowValue);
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
            // The offsets are running sums of the lengths, ending at 23382 + 3234 = 26616, which
            // is the size of trackData.
            GameCanvas.trackLengths = new short[]{8014, 6315, 5648, 3405, 3234};
            GameCanvas.trackOffsets = new short[]{0, 8014, 14329, 19977, 23382};
            GameCanvas.trackData = new byte[26616];
            // Six moods map onto five tracks; moods 4 and 5 share track 4.
            game.moodTracks = new byte[]{0, 1, 2, 3, 4, 4};
            InputStream inputStream = this.getClass().getResourceAsStream("/sa");
            readAll(inputStream, GameCanvas.trackData, 0, 26616);
            inputStream.close();
        } catch (Exception ignored) {}
    }

    private void loadMap(){
        // Start of each of 15 blocks in mapData; the last block runs to the end at 60458.
        game.mapOffsets = new int[]{0, 2545, 6965, 10649, 15487, 22633, 27261, 31708, 35466, 39214, 42381, 46313, 51039, 54322, 57618};
        game.mapData = new byte[60458];
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/ma"));
            // readFully throws if /ma holds fewer than 60458 bytes, and the rethrow below aborts
            // the Loader constructor.
            in.readFully(game.mapData);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private void readAppProperties(){
        System.gc();
        Thread.yield();
        game.world = new byte[9983];
        game.terrain = new byte[112][112];
        game.grid = new byte[112][112];
        game.drifters = new int[3][4];
        try {
            game.midletVersion = game.midlet.getAppProperty("MIDlet-Version");
            // A missing property makes getAppProperty return null and equals throw. The catch then
            // leaves this flag and every later one false.
            game.gameLinkEnabled = game.midlet.getAppProperty("GameLinkEnabled").equals("true");
            game.cheatsEnabled = game.midlet.getAppProperty("Cheat-Support").equals("on");
        } catch (Exception e) {
        }

        // With game link on, the home screen index becomes 1 instead of its existing value.
        if (game.gameLinkEnabled) {
            game.homeScreen = 1;
        }
    }
}
