/*
 * Numeric text field of at most five characters that reads and writes an integer position.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class PositionField extends TextField {

    public PositionField(String label, String initValue) {
        super(label, initValue, 5, TextField.NUMERIC);
    }

    public final void setPosition(int position) {
        super.setString("" + position);
    }

    public final int getPosition() {
        int position = -1;
        String text;
        // Blank or unparsable text gives -1, which callers must treat as "no position".
        if ((text = super.getString().trim()).length() > 0) {
            try {
                position = Integer.parseInt(text);
            }
            catch (Exception e) {
            }
        }
        return position;
    }

}
