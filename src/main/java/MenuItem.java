/**
 * One row of a MenuList, or the title of a screen. selectState is the state a pick moves to,
 * action and id go to the listener, and flags hold the layout bits (0x20000 never selected,
 * 0x40000 takes codes 12 and 13, 0x1000 a title).
 */
final class MenuItem {

    public String label;
    public String subLabel;
    public int selectState;
    public int action;
    public int id;
    public int flags;
    public boolean enabled = true;

    public int textColor = 0xFFFFFF;
    public int highlightColor = 0xFFFFFF;
    public int highlightBackColor = 12976642;

    // -1 until paint measures the wider of the two texts.
    public int textWidth;
    // Taps left of minX or right of maxX act as codes 12 and 13; paint narrows them on value rows.
    public int minX = 0;
    public int maxX = 360;

    // Label scrolling: when the shown line started, its text offset and the next line's offset.
    public long scrollTime;
    public int scrollStart;
    public int nextStart;

    // States for codes 12 and 13; a nonzero one also draws its title arrow.
    public int leftState;
    public int rightState;

    public MenuItem(String label, String subLabel, int selectState, int action, int id, int flags) {
        this.selectState = selectState;
        this.action = action;
        this.id = id;
        this.flags = flags;
        setText(label, subLabel);
    }

    /**
     * Either text may be null, and then stands for the other. The width is measured again at the
     * next paint.
     */
    public final void setText(String label, String subLabel) {
        this.label = label != null ? label : subLabel;
        this.subLabel = subLabel != null ? subLabel : this.label;
        this.textWidth = -1;
        this.scrollStart = 0;
    }
}
