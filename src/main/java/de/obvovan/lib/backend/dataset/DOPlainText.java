/*
 * Data object carrying a plain text body alongside the common BasicDO request fields.
 */
package de.obvovan.lib.backend.dataset;

public class DOPlainText extends BasicDO
{
    private String mText;

    public void setText(String _text)
    {
        mText = _text;
    }

    public String getText()
    {
        return mText;
    }
}
