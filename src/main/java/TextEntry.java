import java.io.DataInputStream;

public final class TextEntry {
    public String title;
    public String subtitle;
    public String[] lines;
    public String[] conditions;

    public static String[] phrases = new String[]{
            "快点啊！", "真急人！", "@", "管上！@", "放你一马！", "真寒碜！", "有两下子！",
            "这手狠！", "偶像啊！"};
    public static TextTable table;
    private static byte[] keyTwo;
    private static byte[] keyThree;
    private static byte[] keyOne;

    public static void readKeys(DataInputStream dis) {
        keyOne = new byte[8];
        keyTwo = new byte[8];
        keyThree = new byte[8];
        try {
            // One leading byte is skipped, then three 8-byte keys are read in order. A read error
            // leaves the keys partly filled.
            dis.skip(1L);
            dis.read(keyOne);
            dis.read(keyTwo);
            dis.read(keyThree);
        } catch (Exception ignored) {
        }
    }


    public final void loadEntry(int index) {
        // Each entry takes a block of 16 table slots: slot 1 is the title, slot 2 the subtitle,
        // slots 4 to 12 the lines and slots 13 to 15 the unlock conditions. Index 2 starts at
        // slot 32.
        int i = index << 4;
        this.title = table.loadEntry(i + 1);
        this.subtitle = table.loadEntry(i + 2);
        this.lines = new String[9];
        this.conditions = new String[3];
        for (int j = 0; j < 9; j++) {
            this.lines[j] = table.loadEntry(i + 4 + j);
        }
        for (int j = 0; j < 3; j++) {
            this.conditions[j] = table.loadEntry(i + 13 + j);
        }

    }
}
