/**
 * One line of a ListMenu: a text and/or icon laid out by a TextBlock, the command id the line
 * fires, and the line's own style values. A style index the line never set falls back to the
 * owner menu's item style and then to ListMenu's defaults.
 */
public final class MenuItem
{
  public ListMenu owner;
  public int commandId;
  public boolean selectable;
  public TextBlock label;
  private int[] styleBits;

  public MenuItem(String text, int icon, ListMenu owner, int command)
  {
    this.owner = owner;
    this.commandId = command;
    // Only a line with a command can take the focus; -1 marks a plain text line.
    this.selectable = (command != -1);
    this.styleBits = null;

    setText(text, icon);
  }

  //### [Text]

  public final void setText(String text, int icon)
  {
    int font, settings;
    int i;

    font = getAttr(9);
    if (font < 0)
      font = Commander.getDefaultFont();

    // The packed style fields 0 to 5 sit in place on TextBlock's setting bits: font mode, text
    // alignment, icon alignment, 64, text beside the icon and the formatter option 0x100.
    settings = 0;
    for (i = 0; i < 6; i++)
      settings |= getAttr(i);

    // The text wraps inside the box less paddings 13 (left) and 14 (right). Style values that
    // change the layout only take effect at the next setText.
    this.label = new TextBlock(text, getBoxWidth() - getAttr(13) - getAttr(14), font, settings, icon);
  }

  public final String getText()
  {
    return this.label.text;
  }

  public final int getIcon()
  {
    return this.label.iconId;
  }

  //### [Geometry]

  private int getBoxWidth()
  {
    int width;

    // Style 10 is a fixed width; the default -1 means the menu's inner width.
    width = getAttr(10);
    return (width >= 0) ? width : this.owner.getInnerWidth();
  }

  public final int getWidth()
  {
    // Without a fixed width the line is as wide as its text plus both paddings, so the menu's
    // alignment (style 6) places it.
    if (getAttr(10) >= 0)
      return getAttr(10);
    return this.label.boxWidth + getAttr(13) + getAttr(14);
  }

  public final int getHeight()
  {
    int height;

    height = this.label.height;
    // An icon with an empty text still needs its own height.
    if ((this.label.iconId != -1) && (height < Commander.getImageSize(this.label.iconId, 1)))
      height = Commander.getImageSize(this.label.iconId, 1);

    // Paddings 11 (top) and 12 (bottom) are read on each call, so they may be set after the text.
    return getAttr(11) + height + getAttr(12);
  }

  //### [Focus]

  public final boolean isSelectable()
  {
    return this.selectable;
  }

  //### [Attributes]

  public final int getAttr(int index)
  {
    return ListMenu.readAttr(index, ListMenu.isAttrSet(index, this.styleBits) ? this.styleBits
        : this.owner.styleBits, 1);
  }

  public final void setStyle(int index, int value)
  {
    this.styleBits = ListMenu.writeAttr(index, value, this.styleBits, 1);
  }
}
