/*
 * Shows a list of text items as word-wrapped lines in a 121-pixel-wide box, with a scrolling
 * window and the selected item highlighted. refresh wraps all items through the owner's wrapText
 * and records which lines belong to which item. paint derives linesPerPage from the height it is
 * given, and moveUp and moveDown use that value to move scrollTop. Until the first paint,
 * linesPerPage is 0, so the scroll margin falls back to 3. paint also sets the owner's canScrollUp
 * and canScrollDown flags, and a dimmed menu greys items whose Game.unlockedLevels entry is false,
 * using the item index as the level index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {

    public String[] items;
    /**
     * lines[i] holds the wrapped lines of items[i], so one item can take several rows.
     */
    public String[][] lines;
    public int selected;
    /**
     * Index of the first visible wrapped line, counted over all items' lines, not over items.
     */
    public int scrollTop;
    public int linesPerPage;
    public int lineTotal;
    public int lineHeight;
    public boolean numbered;
    public boolean dimmed;
    private final Game owner;

    /**
     * items must be non-null; its length fixes the size of lines until refresh runs again.
     */
    public Menu(final Game owner, final String[] items, final boolean numbered, final boolean dimmed) {
        this.owner = owner;
        this.items = items;
        this.numbered = numbered;
        this.dimmed = dimmed;
        this.lines = new String[items.length][];
        this.selected = 0;
        this.scrollTop = 0;
        this.lineHeight = owner.font.getHeight();
        this.refresh();
    }

    public final void paint(final Graphics graphics, final int x, final int y, final int height, int anchor) {
        // For example, a height of 100 with a 14-pixel font gives 7 whole lines; a partial line is
        // dropped.
        this.linesPerPage = height / this.lineHeight;
        if (this.selected == 0) {
            this.owner.canScrollUp = false;
        } else {
            this.owner.canScrollUp = true;
        }
        if (this.selected == this.items.length - 1) {
            this.owner.canScrollDown = false;
        } else {
            this.owner.canScrollDown = true;
        }
        graphics.setFont(this.owner.font);
        int textX = x;
        // The box is 121 pixels wide, so right-anchored text starts at its right edge and centred
        // text at its middle.
        if (anchor == Graphics.RIGHT) {
            textX += 121;
        } else if (anchor == Graphics.HCENTER) {
            textX += 60;
        }
        // Keeps scrollTop within 0..lineTotal-1; moveUp can push it below zero, and this is where
        // that is corrected.
        if (this.scrollTop > this.lineTotal - 1) {
            this.scrollTop = this.lineTotal - 1;
        }
        if (this.scrollTop < 0) {
            this.scrollTop = 0;
        }
        int row = 0;
        // n8 counts the lines skipped above scrollTop, and n9 counts the lines drawn on this page.
        int n8 = 0;
        int n9 = 0;
        for (int i = 0; i < this.items.length; ++i) {
            boolean b = false;
            for (int j = 0; j < this.lines[i].length; ++j) {
                if (n8 < this.scrollTop) {
                    ++n8;
                } else {
                    graphics.setColor(-16777216);
                    if (this.dimmed && !Game.unlockedLevels[i]) {
                        graphics.setColor(-8355712);
                    }
                    // The selected item gets a full-width bar behind each of its lines, then a
                    // text colour set for the bar.
                    if (i == this.selected) {
                        graphics.setColor(4210752);
                        if (this.dimmed && !Game.unlockedLevels[i]) {
                            graphics.setColor(4210752);
                        }
                        graphics.fillRect(x, y + row * this.owner.font.getHeight(), 121, this.owner.font.getHeight());
                        graphics.setColor(-1);
                        if (this.dimmed && !Game.unlockedLevels[i]) {
                            graphics.setColor(-8355712);
                        }
                    }
                    graphics.drawString(this.lines[i][j], textX, y + row * this.owner.font.getHeight(), Graphics.TOP | anchor);
                    ++row;
                    ++n9;
                    // Drawing stops as soon as a page of lines is filled.
                    if (n9 == this.linesPerPage || n8 == this.lineTotal - 1) {
                        b = true;
                        break;
                    }
                }
            }
            if (b) {
                return;
            }
        }
    }

    /**
     * The margin is half a page, at least 3. After the selection moves up, the loop counts the
     * visible lines of the items above it, and ++n3 makes that the row of the new item's first
     * line. If that row is within the margin, the view scrolls back by the shortfall: with a
     * margin of 5, scrollTop 4 and the item on row 2, scrollTop becomes 1. A negative result is
     * clamped by the next paint.
     */
    public final void moveUp() {
        int n = this.linesPerPage / 2;
        if (n < 3) {
            n = 3;
        }
        if (this.selected <= 0) {
            return;
        }
        final int n2 = this.selected - 1;
        this.selected = n2;
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < n2; ++i) {
            boolean b = false;
            for (int j = 0; j < this.lines[i].length; ++j) {
                if (n4 < this.scrollTop) {
                    ++n4;
                } else {
                    ++n3;
                    if (i >= this.selected) {
                        b = true;
                        break;
                    }
                }
            }
            if (b) {
                break;
            }
        }
        if (++n3 <= n) {
            this.scrollTop -= Math.abs(n3 - n);
        }
    }

    /**
     * Works like moveUp, but scrolls forward by the amount the new item's first row exceeds the
     * margin, and only while lines remain below the page. With 8 lines a page, a margin of 4,
     * scrollTop 0, items of 2 lines each and a move to item 3, the row is 7, so scrollTop becomes
     * 3 if lineTotal is over 8.
     */
    public final void moveDown() {
        int n = this.linesPerPage / 2;
        if (n < 3) {
            n = 3;
        }
        if (this.selected >= this.items.length - 1) {
            return;
        }
        final int n2 = this.selected + 1;
        this.selected = n2;
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < n2; ++i) {
            boolean b = false;
            for (int j = 0; j < this.lines[i].length; ++j) {
                if (n4 < this.scrollTop) {
                    ++n4;
                } else {
                    ++n3;
                    if (i >= this.selected) {
                        b = true;
                        break;
                    }
                }
            }
            if (b) {
                break;
            }
        }
        if (++n3 > n && this.lineTotal - this.scrollTop > this.linesPerPage) {
            this.scrollTop += n3 - n;
        }
        // Makes sure the item's first line ends up on the page, even when no lines remain below
        // it.
        if (n3 > this.linesPerPage) {
            this.scrollTop += n3 - this.linesPerPage;
        }
    }

    /**
     * Rebuilds lines and lineTotal from items; call it after changing items or numbered. The items
     * are joined with newlines so that wrapping happens in a single pass.
     */
    public final void refresh() {
        int n = 0;
        this.lineTotal = 0;
        this.lines = new String[this.items.length][];
        final StringBuffer sb = new StringBuffer();
        // where each item ends in the joined text
        final int[] ends = new int[this.items.length];
        for (int i = 0; i < this.items.length; ++i) {
            if (this.numbered) {
                // Numbering is 1-based: "Go" and "Back" become "1: Go\n2: Back", with ends 5 and
                // 13.
                sb.append(i + 1);
                sb.append(": ");
            }
            sb.append(this.items[i]);
            ends[i] = sb.length();
            if (i < this.items.length - 1) {
                sb.append("\n");
            }
        }
        final String text = sb.toString();
        final String[] wrapText = this.owner.wrapText(text, 121);
        int end = 0;
        Vector<String> vector = new Vector<>();
        for (int j = 0; j < wrapText.length; ++j) {
            // The wrapped lines follow each other in the joined text, but for the newline and the
            // spaces that the wrap drops before a line; the line that reaches an item's end closes
            // that item's group of lines.
            if (end < text.length() && text.charAt(end) == '\n') {
                ++end;
            }
            while (end < text.length() && text.charAt(end) == ' ') {
                ++end;
            }
            end += wrapText[j].length();
            // In the example, the first line reaches 5 and closes item 0; the newline is skipped,
            // and "2: Back" reaches 13 and closes item 1.
            if (end >= ends[n]) {
                vector.addElement(wrapText[j]);
                final String[] lines = new String[vector.size()];
                vector.copyInto(lines);
                this.lines[n++] = lines;
                vector = new Vector<>();
            } else {
                vector.addElement(wrapText[j]);
            }
        }
        // The total of wrapped lines across all items, which paint uses to clamp scrollTop.
        for (int k = 0; k < this.lines.length; ++k) {
            this.lineTotal += this.lines[k].length;
        }
    }
}
