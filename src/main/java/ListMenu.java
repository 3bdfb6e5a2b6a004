/*
 * Keeps a vertical, scrollable menu of MenuItem objects with an optional title and icon, a focus
 * index, a pixel scroll offset and two soft-key bindings, and paints it through Commander. Items
 * stack top to bottom with a fixed gap, so focus moves, visibility tests and painting all derive
 * item positions from getItemOffset and compare them with scrollOffset and the viewport height
 * from getRegionHeight. handleKey moves focus or scrolls for keys 1 and 2, and turns soft-key
 * presses into commands sent to Commander.listener. updateAnimation advances the title scroll each
 * frame, and paint then draws the current state. Layout and style settings live in packed int
 * arrays read by readAttr, which falls back to the static default tables for any attribute not
 * written through writeAttr.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
  /**
   * MenuItem objects in display order; the index into this Vector is the index used by focusIndex
   * and by every position calculation.
   */
  private Vector items;
  /**
   * Index of the focused item, or -1 for none; setFocusIndex only stores -1 or the index of a
   * selectable item.
   */
  private int focusIndex;
  /**
   * Pixel distance from the top of the content to the top of the viewport; the scrolling code
   * keeps it between 0 and content height minus viewport height.
   */
  public int scrollOffset;
  public int screenId;
  /**
   * Packed style attributes in the readAttr/writeAttr format; null until the first setStyleValue,
   * so until then every read uses defaultStyle.
   */
  public int[] styleBits;
  /**
   * Packed layout attributes in the same format; null until the first setLayoutValue, so until
   * then every read uses defaultLayout.
   */
  public int[] layoutBits;
  private TextBlock title;
  private int iconIndex;
  /**
   * Title scroll state: animTime accumulates Commander.frameTime, animOffset is how far the title
   * text is shifted left, and animDirection is 1 while moving forward and -1 while returning.
   */
  private int animTime;
  private int animOffset;
  private int animDirection;
  /**
   * Per soft key: the low 16 bits hold the command sent on press (-2 means the selected item's
   * commandId), bits 0x10000 and 0x100000 mark the key as set, and 0x20000 lets keys 7 and 24
   * trigger it too.
   */
  private int[] softKeyFlags;
  private String[] softKeyLabels;
  private int[] softKeyCommands;
  /**
   * Shared output buffer passed to Commander.setClipRegion for every painted item.
   */
  private static final int[] clipRect;
  /**
   * Bit masks for the attribute indices below the mask count; all of those attributes share
   * buf[1].
   */
  private static final int[] styleMasks;
  private static int[] defaultStyle;
  private static final int[] layoutMasks;
  private static int[] defaultLayout;

  public ListMenu()
  {
    this.items = new Vector();

    this.focusIndex = -1;
    this.scrollOffset = 0;
    this.screenId = 0;
    this.styleBits = null;
    this.layoutBits = null;

    this.title = null;
    this.iconIndex = -1;
    this.animTime = 0;
    this.animOffset = 0;
    this.animDirection = 1;
    // Index 0 and index 1 are the two soft keys; all three soft-key arrays are indexed the same
    // way.
    this.softKeyFlags = new int[2];
    this.softKeyLabels = new String[2];
    this.softKeyCommands = new int[2];
  }

  /**
   * Appends the item and makes this menu its owner. It gets focus only when nothing is focused yet
   * and it lies fully inside the viewport, and setFocusIndex still ignores it unless it is
   * selectable.
   */
  public final void addItem(MenuItem item)
  {
    int pos = this.items.size();
    this.items.insertElementAt(item, pos);

    item.owner = this;

    if ((this.focusIndex == -1) && isVisible(pos))
      setFocusIndex(pos);
  }

  /**
   * Drops all items and resets scroll and focus without calling GameScreen.applyItemHint for the
   * item that had focus.
   */
  public final void clear()
  {
    this.items.removeAllElements();
    this.scrollOffset = 0;
    this.focusIndex = -1;
  }

  public final int getItemCount()
  {
    return this.items.size();
  }

  /**
   * Returns null for an index at or past the end instead of throwing.
   */
  public final MenuItem getItem(int pos)
  {
    MenuItem item = null;

    if ((this.items != null) && (this.items.size() > pos))
      item = (MenuItem) this.items.elementAt(pos);

    return item;
  }

  /**
   * True only when the whole item lies inside the viewport; an item cut off at either edge counts
   * as not visible. Example: with scrollOffset 20 and viewport 100, an item at 110 with height 15
   * ends at 125, which is past 120, so the result is false.
   */
  private boolean isVisible(int pos)
  {
    MenuItem item = (MenuItem) this.items.elementAt(pos);
    int top;

    top = getItemOffset(pos);
    if ((top >= this.scrollOffset) && ((top + item.getHeight()) <= this.scrollOffset + getViewportHeight()))
      return true;

    return false;
  }

  public final int getFocusIndex()
  {
    return this.focusIndex;
  }

  /**
   * Clamps an index past the end to the last item, which gives -1 on an empty list. It ignores a
   * non-selectable target, and otherwise scrolls just enough to show the new item.
   */
  public final void setFocusIndex(int pos)
  {
    int top, bottom;

    if (pos >= this.items.size())
      pos = this.items.size() - 1;

    if (pos == this.focusIndex)
      return;

    if ((pos == -1) || (((MenuItem) this.items.elementAt(pos)).isSelectable()))
    {
      // focusIndex is already set to the new value before both applyItemHint calls below, so
      // GameScreen receives this menu in that state each time.
      int oldIndex = this.focusIndex;

      this.focusIndex = pos;

      // unfocus whatever was focused before

      if (oldIndex != -1)
      {
        GameScreen.applyItemHint(this, false);
      }

      // focus the new item

      if (pos != -1)
      {
        GameScreen.applyItemHint(this, true);
      }

      // ensure that the item is in view

      if (this.focusIndex != -1)
      {
        top = getItemOffset(this.focusIndex);
        bottom = top + ((MenuItem) this.items.elementAt(this.focusIndex)).getHeight();

        int vpHeight = getViewportHeight();
        // Aligns the top edge when the item starts above the view, otherwise the bottom edge when
        // it ends below it. Example: with scroll 0 and viewport 100, an item at 90 with height 20
        // ends at 110, so scroll becomes 10.
        if (top < this.scrollOffset)
        {
          this.scrollOffset = top;
          return;
        }
        if (bottom > this.scrollOffset + vpHeight)
        {
          this.scrollOffset = bottom - vpHeight;
          return;
        }
      }
    }
  }

  /**
   * Unlike getFocusedItem, returns null when the focused item's selectable field is false.
   */
  public final MenuItem getSelectedItem()
  {
    MenuItem item;

    // get selected item

    item = null;

    if (this.focusIndex != -1)
      item = (MenuItem) this.items.elementAt(this.focusIndex);

    if ((item == null) || (item.selectable == false))
      item = null;

    return item;
  }

  public final MenuItem getFocusedItem()
  {
    if (this.focusIndex != -1)
      return (MenuItem) this.items.elementAt(this.focusIndex);
    else
      return null;
  }

  /**
   * A null or empty text removes the title text, but region 2 still counts the icon height and the
   * padding. The TextBlock gets layout attribute 13 and a style made of layout attribute 0 with
   * bit 0x100 added.
   */
  public final void setTitle(String text, int iconIndex, int layout)
  {
    int style;

    style = getLayoutValue(0);
    style |= 0x100;

    this.title =
        ((text != null) && (text.length() > 0)) ? new TextBlock(text, Integer.MAX_VALUE,
            getLayoutValue(13), style, -1) : null;
    this.iconIndex = iconIndex;

    // restart title scrolling
    this.animOffset = 0;
  }

  /**
   * Stores the low 16 bits of state as the command that handleKey sends, and sets both enable
   * bits. Example: state -2 becomes 0xfffe, which reads back as -2 through the short cast. The
   * text and command arguments are what updateSoftKeys passes to Commander.setSoftKey.
   */
  public final void setSoftKey(int index, String text, int command, int state, boolean hide)
  {
    this.softKeyFlags[index] = 0x110000 | state & 0xffff;
    if (hide)
      this.softKeyFlags[index] |= 0x20000;

    this.softKeyLabels[index] = text;
    this.softKeyCommands[index] = command;
  }

  public final void clearSoftKey(int index)
  {
    this.softKeyFlags[index] = 0;
    this.softKeyLabels[index] = null;
    this.softKeyCommands[index] = 0;
  }

  /**
   * Publishes each key to Commander. A key is blanked when it is not set, or when it acts on the
   * selection and no selectable item has focus, so the labels reflect the selection at the time of
   * this call.
   */
  public final void updateSoftKeys()
  {
    MenuItem item;
    boolean actsOnSelection;
    int i;

    // update all soft keys
    for (i = 0; i < 2; i++)
    {
      // check item conditions; -2 means the key acts on the selected item

      actsOnSelection = (((short) this.softKeyFlags[i]) == -2);

      item = getSelectedItem();

      if (((this.softKeyFlags[i] & 0x10000) == 0)
          || ((this.softKeyFlags[i] & 0x100000) == 0) || (actsOnSelection && (item == null)))
        Commander.setSoftKey(i, null, 0);
      else
        Commander.setSoftKey(i, this.softKeyLabels[i], this.softKeyCommands[i]);
    }
  }

  /**
   * Sums the heights of all preceding items plus one gap (layout attribute 19) after each, so the
   * cost grows with the index and the per-item loops in handleKey and paint are quadratic.
   * Example: heights 10 and 12 with gap 2 give item 2 an offset of 26.
   */
  private int getItemOffset(int index)
  {
    int y;
    int i;

    y = 0;
    for (i = 0; i < index; i++)
      y += ((MenuItem) this.items.elementAt(i)).getHeight() + getLayoutValue(19);
    return y;
  }

  /**
   * Attribute 6 picks right alignment (512) or centre alignment (1024); any other value aligns
   * left. Example: with width 100 and item width 60 the result is 40 or 20.
   */
  private static int alignOffset(MenuItem item, int width)
  {
    int align;

    align = item.getAttr(6);
    if (align == 512)
      return width - item.getWidth();
    else if (align == 1024)
      return (width - item.getWidth()) >> 1;
    else
      return 0;
  }

  /**
   * A positive layout attribute 11 fixes the width; otherwise the menu takes the usable screen
   * width less any side bar.
   */
  private int getContentWidth()
  {
    int width;

    width = getLayoutValue(11);
    if (width > 0)
      return width;
    else
      return Commander.getUsableWidth() - (Commander.hasSideBar() ? Commander.getSideBarWidth() : 0);
  }

  /**
   * Width left after the left and right padding (layout attributes 15 and 16) is subtracted; items
   * are aligned within it.
   */
  public final int getInnerWidth()
  {
    return getContentWidth() - getLayoutValue(15)
        - getLayoutValue(16);
  }

  /**
   * No trailing gap is added after the last item, and an empty menu has height 0.
   */
  public final int getContentHeight()
  {
    return (this.items.size() > 0)
        ? (getItemOffset(this.items.size() - 1) + ((MenuItem) this.items.lastElement()).getHeight()) : 0;
  }

  /**
   * When the content overflows, room is reserved for the up and down scroll marks. Example: a
   * region 5 of 200 with two marks of 9 leaves 182.
   */
  public final int getViewportHeight()
  {
    int height;

    height = getRegionHeight(5);
    if (getContentHeight() > height)
      return height - getRegionHeight(6)
          - getRegionHeight(7);
    else
      return height;
  }

  public final int getRegionHeight(int region)
  {
    int height;

    switch (region)
    {
    case 1: // whole menu
      height = Commander.screenHeight - (Commander.hasTopBar() ? Commander.getTopBarHeight() : 0);
      // With layout attribute 3 equal to 32 the menu shrinks to title plus content plus padding,
      // capped at the screen height below the top bar. Otherwise a positive layout attribute 12
      // fixes the height.
      if (getLayoutValue(3) == 32)
      {
        return Math.min(getRegionHeight(2) + getContentHeight()
            + getLayoutValue(17)
            + getLayoutValue(18), height);
      }
      else
      {
        int fixedHeight = getLayoutValue(12);
        if (fixedHeight > 0)
          return fixedHeight;
        else
          return height;
      }

    case 2: // title
      // The taller of the title text and the icon, plus the top and bottom padding from layout
      // attributes 6 and 7.
      height = Math.max((this.title != null) ? this.title.height : 0,
          (this.iconIndex != -1) ? Commander.getImageSize(this.iconIndex, 1) : 0);
      return height + getLayoutValue(6)
          + getLayoutValue(7);

    case 4: // content below the title
      return getRegionHeight(1) - getRegionHeight(2);

    case 5: // viewport inside the content padding
      return getRegionHeight(4) - getLayoutValue(17)
          - getLayoutValue(18);

    case 6: // scroll mark up
      return Commander.getImageSize(486, 1) + 1;

    case 7: // scroll mark down
      return Commander.getImageSize(485, 1) + 1;

    // Region 3 and any unknown id give 0.
    default:
      return 0;
    }
  }

  /**
   * Keys 1 and 2 move up and down, and keys 5 and 6 trigger soft keys 0 and 1. Keys 7 and 24
   * trigger soft keys 0 and 1 only when that key has bit 0x20000, and any other key is ignored.
   * The selected item is captured before any focus change.
   */
  public final void handleKey(int key)
  {
    MenuItem item = getSelectedItem();
    int softKey = -1;

    switch (key)
    {
    case 1:
    {
      if (this.items.size() != 0)
      {
        int target;

        if (this.focusIndex != -1)
        {
          // nearest selectable item above the focused one
          target = -1;
          for (int i = this.focusIndex - 1; i >= 0; i--)
          {
            if (((MenuItem) this.items.elementAt(i)).isSelectable())
            {
              target = i;
              break;
            }
          }

          // A target whose bottom lies more than one scroll step (layout attribute 14) above the
          // view is too far, so the list scrolls instead. Example: with scrollOffset 50 and step
          // 20, an item ending at 25 is rejected.
          if (target != -1)
          {
            int bottom = getItemOffset(target) + ((MenuItem) this.items.elementAt(target)).getHeight();
            if (bottom < this.scrollOffset - getLayoutValue(14))
              target = -1;
          }
        }
        else
        {
          // last selectable item that starts above the view but reaches into the next scroll step
          target = -1;
          for (int i = 0; i < this.items.size(); i++)
          {
            MenuItem candidate = (MenuItem) this.items.elementAt(i);
            int top = getItemOffset(i);
            int bottom = top + candidate.getHeight();

            // Items are in content order, so the scan stops at the first one that starts inside or
            // below the view.
            if (top >= this.scrollOffset)
              break;

            if (candidate.isSelectable() && (bottom > this.scrollOffset - getLayoutValue(14)))
              target = i;
          }
        }

        if (target == -1)
        {
          // Layout attribute 5 equal to 128 enables wrapping, and only from the very top.
          if ((getLayoutValue(5) == 128) && (this.scrollOffset <= 0))
          {
            // wrap around to the end of the list
            int contentHeight = getContentHeight();
            // Scrolls to the end, or stays at 0 when the content fits.
            this.scrollOffset = contentHeight - getViewportHeight();
            if (contentHeight < getRegionHeight(5))
              this.scrollOffset = 0;

            // Walks up from the last item; if it reaches an item that is not fully visible before
            // finding a selectable one, focus is cleared rather than moved off screen.
            for (int i = this.items.size() - 1; i > 0; i--)
            {
              if (!isVisible(i))
              {
                setFocusIndex(-1);
                return;
              }
              if (((MenuItem) this.items.elementAt(i)).isSelectable())
              {
                setFocusIndex(i);
                return;
              }
            }
            return;
          }

          // No target is in reach, so the list scrolls one step and drops focus if the focused
          // item is no longer fully visible.
          this.scrollOffset -= getLayoutValue(14);
          if (this.scrollOffset < 0)
            this.scrollOffset = 0;

          if ((this.focusIndex != -1) && !isVisible(this.focusIndex))
          {
            setFocusIndex(-1);
            return;
          }
        }
        else
          setFocusIndex(target);
      }
      return;
    }

    case 2:
    {
      if (this.items.size() != 0)
      {
        int contentHeight = getContentHeight();
        int viewHeight = getViewportHeight();
        int target;

        if (this.focusIndex != -1)
        {
          // nearest selectable item below the focused one
          target = -1;
          for (int i = this.focusIndex + 1; i < this.items.size(); i++)
          {
            if (((MenuItem) this.items.elementAt(i)).isSelectable())
            {
              target = i;
              break;
            }
          }

          if (target != -1)
          {
            int top = getItemOffset(target);
            // Mirror of the upward check: a target starting more than one step below the bottom of
            // the view is left for a later press.
            if (top > this.scrollOffset + viewHeight + getLayoutValue(14))
              target = -1;
          }
        }
        else
        {
          // first selectable item that ends below the view but within the next scroll step
          target = -1;
          // Scans from the end and stops at the first item whose bottom is inside the view,
          // keeping the topmost selectable item that ends within one step below it.
          for (int i = this.items.size() - 1; i >= 0; i--)
          {
            MenuItem candidate = (MenuItem) this.items.elementAt(i);
            int bottom = getItemOffset(i) + candidate.getHeight();

            if (bottom < this.scrollOffset + viewHeight)
              break;

            if (candidate.isSelectable() && (bottom <= this.scrollOffset + viewHeight + getLayoutValue(14)))
              target = i;
          }
        }

        if (target == -1)
        {
          // Wraps only when already scrolled to the end; content that fits counts as at the end
          // because contentHeight minus viewHeight is then zero or negative.
          if ((getLayoutValue(5) == 128) && (this.scrollOffset >= contentHeight - viewHeight))
          {
            // wrap around to the start of the list
            this.scrollOffset = 0;

            for (int i = 0; i < this.items.size() - 1; i++)
            {
              MenuItem candidate = (MenuItem) this.items.elementAt(i);
              if (!isVisible(i))
              {
                setFocusIndex(-1);
                return;
              }
              if (candidate.isSelectable())
              {
                setFocusIndex(i);
                return;
              }
            }
            return;
          }

          // Clamps to the last full page; content that fits stays at 0.
          this.scrollOffset += getLayoutValue(14);
          if (contentHeight <= viewHeight)
            this.scrollOffset = 0;
          else if (this.scrollOffset > contentHeight - viewHeight)
            this.scrollOffset = contentHeight - viewHeight;

          if ((this.focusIndex != -1) && !isVisible(this.focusIndex))
          {
            setFocusIndex(-1);
            return;
          }
        }
        else
          setFocusIndex(target);
      }
      return;
    }

    case 5:
      softKey = 0;
      break;

    case 24:
      // Key 24 acts as soft key 1 only when bit 0x20000 is set; otherwise it is ignored.
      if ((this.softKeyFlags[1] & 0x20000) != 0x20000)
        return;
      // fall through

    case 6:
      softKey = 1;
      break;

    case 7:
      if ((this.softKeyFlags[0] & 0x20000) != 0x20000)
        return;
      if ((this.softKeyFlags[0] & 0x20000) == 0x20000)
        softKey = 0;
      break;

    default:
      return;
    }

    // The key fires only if it is set, and its low 16 bits read as a signed short are the command.
    // The value -2 sends the selected item's commandId and does nothing when no selectable item
    // has focus.
    if ((softKey > -1) && ((this.softKeyFlags[softKey] & 0x10000) != 0))
    {
      short command = (short) this.softKeyFlags[softKey];
      if (command == -2)
      {
        if (item != null)
        {
          Commander.listener.onKeyPressed(item.commandId);
          return;
        }
      }
      else
        Commander.listener.onKeyPressed(command);
    }
  }

  /**
   * Only a title wider than its space animates. After 3000 units of Commander.frameTime the offset
   * grows by 20 per 1000 units until it reaches the overflow, then after another pause it shrinks
   * back to 0. Example: with overflow 50 moving forward, animTime 4500 gives offset 30; at 6000 it
   * would be 60, so it clamps to 50, resets animTime and reverses.
   */
  public final void updateAnimation()
  {
    int iconWidth, titleAvail, textWidth;

    if (this.title != null)
    {
      iconWidth = ((this.iconIndex != -1) ? Commander.getImageSize(this.iconIndex, 0) : 0);

      // The available width is computed as in paint: content width less the indent on both sides,
      // and less the icon width unless layout attribute 1 is 8.
      titleAvail = getContentWidth() - (getLayoutValue(8) << 1);
      if (getLayoutValue(1) != 8)
        titleAvail -= iconWidth;

      textWidth = this.title.boxWidth;

      // scroll a title that is too wide back and forth after a delay
      if (titleAvail < textWidth)
      {
        if (this.animTime >= 3000)
        {
          if (this.animDirection > 0)
          {
            this.animOffset = (this.animTime - 3000) * 20 / 1000;
            if (this.animOffset > (textWidth - titleAvail))
            {
              this.animOffset = textWidth - titleAvail;
              this.animTime = 0;
              this.animDirection = -1;
            }
          }
          else
          {
            this.animOffset = (textWidth - titleAvail) - (this.animTime - 3000) * 20
                / 1000;
            if (this.animOffset <= 0)
            {
              this.animOffset = 0;
              this.animTime = 0;
              this.animDirection = 1;
            }
          }
        }
        this.animTime += Commander.frameTime;
      }
    }
  }

  /**
   * Each part goes through Commander.listener.handleEvent with an event id: 1 background, 2 title
   * background, 3 title, 4 content area, 5 viewport, 6 and 7 scroll marks, 8 each item, 9 focus
   * rectangle, 10 focused item again. Default drawing happens only when the handler returns true,
   * and for ids 4, 5 and 10 the return value is ignored.
   */
  public final void paint()
  {
    Graphics g;
    int x, y, titleHeight;

    int width, height;
    int viewportWidth, viewportHeight;
    int vpX, vpY;
    int contentHeight, innerHeight;
    int focusPos;

    MenuItem item;
    int itemY, itemHeight;
    int itemX, itemWidth;

    int itemOffset;
    boolean isFocused;

    g = Commander.getGraphics();

    titleHeight = getRegionHeight(2);

    // Draw filling/borders

    x = (getLayoutValue(4) == 64)
        ? (((Commander.screenWidth - getContentWidth()) >> 1) + ((Commander.getBarLayout() == 3) ? Commander
            .getSideBarWidth() : 0)) : getLayoutValue(9)
        + ((Commander.getBarLayout() == 3) ? Commander.getSideBarWidth() : 0);
    y = (getLayoutValue(4) == 64)
        ? (((Commander.screenHeight - (Commander.hasTopBar() ? Commander.getTopBarHeight() : 0) - getRegionHeight(1)) >> 1))
        : (getLayoutValue(10) + ((Commander.getBarLayout() == 1) ? Commander
            .getTopBarHeight() : 0));
    width = getContentWidth();
    height = getRegionHeight(1);

    // draw background and border
    if (true == Commander.listener.handleEvent(this, null, 1, x, y, width, height))
    {
      g.setColor(getLayoutValue(22));
      g.fillRect(x, y, width, height);

      g.setColor(getLayoutValue(23));
      g.drawRect(x, y, width - 1, height - 1);
    }

    // Draw title

    if (titleHeight > 0)
    {
      g.setClip(x, y, width, titleHeight);

      // draw background

      if (true == Commander.listener.handleEvent(this, null, 2, x, y, width, titleHeight))
      {
        g.setColor(getLayoutValue(20));
        g.fillRect(x, y, width, titleHeight);
      }

      // Draw title

      g.setClip(x, y, width, titleHeight);
      if (true == Commander.listener.handleEvent(this, null, 3, x, y, width,
          titleHeight))
      {
        g.setClip(x, y, width, titleHeight);

        int indent, iconWidth, textWidth, titleWidth, titleAvail;

        indent = getLayoutValue(8);

        iconWidth = ((this.iconIndex != -1) ? Commander.getImageSize(this.iconIndex, 0) : 0);
        textWidth = ((this.title != null) ? this.title.boxWidth : 0);

        // calculate the title rect
        titleWidth = width - (indent << 1);
        titleAvail = (getLayoutValue(1) != 8) ? titleWidth - iconWidth
            : titleWidth;

        // Draw icon

        if (this.iconIndex != -1)
        {
          int iconOffset;

          iconOffset = indent;
          switch (getLayoutValue(1))
          {
          case 4:
            iconOffset += titleWidth - iconWidth;
            break;

          case 8:
            iconOffset += (titleWidth - iconWidth) >> 1;
            break;
          } // switch

          Commander.drawImage(x + iconOffset, y + getLayoutValue(6), this.iconIndex,
              20, 0);
        }

        // Draw title text

        if (this.title != null)
        {
          int titleOffset;

          titleOffset = indent;
          switch (getLayoutValue(1))
          {
          case 0:
            titleOffset += iconWidth;
            break;

          case 4:
            titleOffset += Math.max(titleAvail - textWidth, 0);
            break;

          case 8:
            titleOffset += Math.max(titleWidth - textWidth, 0) >> 1;
            break;
          } // switch

          int leftMargin = 0;
          if (width < Commander.screenWidth)
            leftMargin = (Commander.screenWidth - width- (Commander.hasSideBar() ? Commander.getSideBarWidth() : 0)) >> 1;
          g.setClip(titleOffset - 1 + leftMargin, y - 1, titleAvail + 2, titleHeight + 2);

          // Drawing starts animOffset pixels to the left, so the offset from updateAnimation
          // scrolls the text under the clip.
          this.title.draw(x + titleOffset - this.animOffset, y + getLayoutValue(6),
              getLayoutValue(24), getLayoutValue(25));
        }
      } // if
    } // if

    // Draw title covers on top bar and side bar

    if (getLayoutValue(2) == 16)
    {
      int barWidth, barHeight;

      barHeight = Commander.getTopBarHeight();
      barWidth = Commander.getSideBarWidth();

      // The clip is reset to the full screen because the bars lie outside the menu rectangle; bar
      // layouts 3 and 4 fill a side bar strip, while 1 and 2 fill a top-bar-high strip at the top
      // or bottom.
      g.setClip(0, 0, Commander.screenWidth, Commander.screenHeight);
      g.setColor(getLayoutValue(21));

      switch (Commander.getBarLayout())
      {
      case 3:
        g.fillRect(0, 0, barWidth, Commander.screenHeight);
        break;

      case 4:
        g.fillRect(Commander.screenWidth - barWidth, 0, Commander.screenWidth, Commander.screenHeight);
        break;

      case 1:
        g.fillRect(0, 0, Commander.screenWidth, barHeight);
        break;

      case 2:
        g.fillRect(0, Commander.screenHeight - barHeight, Commander.screenWidth, barHeight);
        break;
      } // switch
    } // if

    // Draw items

    y += titleHeight;
    // The content area is measured from just below the title band.
    height = getRegionHeight(4);
    g.setClip(x, y, width, height);
    Commander.listener.handleEvent(this, null, 4, x, y, width, height);

    // calculate the viewport region
    vpX = x + getLayoutValue(15);
    vpY = y + getLayoutValue(17);
    viewportWidth = getInnerWidth();
    viewportHeight = getViewportHeight();

    // calculate the content height
    contentHeight = getContentHeight();
    innerHeight = getRegionHeight(5);

    g.setClip(vpX, vpY, viewportWidth, innerHeight);
    Commander.listener.handleEvent(this, null, 5, vpX, vpY, viewportWidth, innerHeight);
    g.setClip(vpX, vpY, viewportWidth, innerHeight);

    // draw markup
    width = viewportWidth;

    if (this.scrollOffset > 0)
    {
      g.setClip(vpX, vpY, viewportWidth, getRegionHeight(6));
      if (true == Commander.listener.handleEvent(this, null, 6, vpX, vpY, viewportWidth,
          getRegionHeight(6)))
      {
        Commander.drawFrame(vpX + Commander.getImageSize(486, 2)
            + ((width - Commander.getImageSize(486, 0)) >> 1), vpY
            + Commander.getImageSize(486, 3), 486, 0, false);
      }
    }

    // With scroll marks reserved, items start below the up mark, so vpY moves down by its height
    // whether or not the up mark is drawn.
    if (viewportHeight < contentHeight)
      vpY += getRegionHeight(6);

    // The down mark sits just past the viewport and shows while content remains below.
    if (this.scrollOffset < contentHeight - viewportHeight)
    {
      g.setClip(vpX, vpY + viewportHeight, viewportWidth, getRegionHeight(7));
      if (true == Commander.listener.handleEvent(this, null, 7, vpX, vpY
          + viewportHeight, viewportWidth, getRegionHeight(7)))
      {
        Commander.drawFrame(vpX + Commander.getImageSize(485, 2)
            + ((width - Commander.getImageSize(485, 0)) >> 1), vpY + 1
            + viewportHeight + Commander.getImageSize(485, 3), 485, 0, false);
      }
    }

    // draw the selection rect behind the focused item
    focusPos = this.focusIndex;
    // Items with attribute 7 equal to 2048 get a filled rectangle behind them before any item is
    // drawn, then event 10 after all items, so they end up in front.
    if ((focusPos != -1) && ((MenuItem) this.items.elementAt(focusPos)).getAttr(7) == 2048)
    {

      item = (MenuItem)this.items.elementAt(focusPos);

      itemX = vpX + alignOffset(item, viewportWidth);
      itemY = vpY + getItemOffset(focusPos) - this.scrollOffset;
      itemWidth = item.getWidth();
      itemHeight = item.getHeight();

      g.setClip(itemX, itemY, itemWidth, itemHeight);
      if (true == Commander.listener.handleEvent(this, item, 9, itemX, itemY, itemWidth,
          itemHeight))
      {
        // draw item selection rect

        g.setColor(item.getAttr(21));
        g.fillRect(itemX, itemY, itemWidth, itemHeight);
        g.setColor(item.getAttr(22));
        g.drawRect(itemX, itemY, itemWidth - 1, itemHeight - 1);
      }
    }

    // draw the items

      for (int i = 0; i < this.items.size(); i++)
      {
        item = (MenuItem) this.items.elementAt(i);

        // check if the item should be rendered
        itemOffset = getItemOffset(i);
        // An item starting past the viewport bottom ends the loop, since later items lie lower
        // still; items wholly above the view are skipped.
        if (itemOffset > this.scrollOffset + viewportHeight)
            break;

        itemHeight = item.getHeight();
        if (itemOffset + itemHeight < this.scrollOffset)
            continue;

        // calculate item position
        itemX = vpX + alignOffset(item, viewportWidth);
        itemY = vpY + itemOffset - this.scrollOffset;
        itemWidth = item.getWidth();

        // set the buffer so that whatever is painted
        // remains inside the viewport

        g.setClip(vpX, vpY, viewportWidth, viewportHeight);
        Commander.setClipRegion(itemX, itemY, itemWidth, itemHeight, clipRect);

        // render item
        if (true == Commander.listener.handleEvent(this, item, 8, itemX, itemY, itemWidth,
            itemHeight))
        {
          isFocused = (i == this.focusIndex);

          // Colour attribute 18 is for focused selectable items, 15 for other selectable items, 20
          // for focused unselectable items and 19 for the rest; attributes 13 and 11 offset the
          // text.
          TextBlock label = item.label;
          if (label != null)
          {
            // text color depends on whether the item is selectable and focused
            label.draw(itemX + item.getAttr(13), itemY + item.getAttr(11),
                item.getAttr(item.selectable ? (isFocused ? 18 : 15) : (isFocused ? 20 : 19)), item.getAttr(16));
          }
        }
      } // for

    if ((focusPos != -1) && ((MenuItem) this.items.elementAt(focusPos)).getAttr(7) == 2048)
    {

      // re-render focused item in front of others

      item = (MenuItem)this.items.elementAt(focusPos);

      itemX = vpX + alignOffset(item, viewportWidth);
      itemY = vpY + getItemOffset(focusPos) - this.scrollOffset;
      itemWidth = item.getWidth();
      itemHeight = item.getHeight();

      g.setClip(itemX, itemY, itemWidth, itemHeight);
      Commander.listener.handleEvent(this, item, 10, itemX, itemY, itemWidth, itemHeight);
    }
  }

  public final int getStyleValue(int index)
  {
    return readAttr(12, this.styleBits, 1);
  }

  /**
   * Reads from layoutBits, or from defaultLayout when that attribute has not been written.
   */
  public final int getLayoutValue(int index)
  {
    return readAttr(index, this.layoutBits, 2);
  }

  /**
   * writeAttr may return a new, larger array, so the result is stored back into the field.
   */
  public final void setStyleValue(int index, int value)
  {
    this.styleBits = writeAttr(index, value, this.styleBits, 1);
  }

  public final void setLayoutValue(int index, int value)
  {
    this.layoutBits = writeAttr(index, value, this.layoutBits, 2);
  }

  /**
   * Indices below the mask count return buf[1] masked but not shifted, so callers compare against
   * mask-aligned values such as 8, 16, 32, 64 or 128. Higher indices map to buf[index + 2 -
   * maskCount]. Example: layout index 14 with 6 masks reads buf[10].
   */
  public static int readAttr(int index, int[] buf, int type)
  {
    int[] defaults;
    int[] masks;
    int maskCount, val;

    if (type == 1)
    {
      defaults = defaultStyle;
      masks = styleMasks;
    }
    else
    {
      defaults = defaultLayout;
      masks = layoutMasks;
    }

    maskCount = masks.length;

    // One unset presence bit switches the whole lookup to the default table, so an unset attribute
    // never reads a zero from a partly filled buffer.
    if (!isAttrSet(index, buf))
      buf = defaults;

    // low indices are bit fields packed into buf[1], the rest are plain values
    if (index < maskCount)
    {
      val = buf[1] & masks[index];
    }
    else
    {
      val = buf[index + 2 - maskCount];
    }
    return val;
  }

  /**
   * buf[0] holds one presence bit per index, and a null buffer means nothing is set. Indices must
   * stay below 32, because Java masks the shift count and index 32 would test bit 0.
   */
  public static boolean isAttrSet(int index, int[] buf)
  {
    if ((buf == null) || ((buf[0] & (1 << index)) == 0))
      return false;

    return true;
  }

  /**
   * Allocates 16 ints for style or 23 for layout, or grows a shorter array while keeping its
   * contents, then marks the index present. Bit-field indices clear their mask in buf[1] and store
   * newVal masked, dropping bits outside the mask; other indices store newVal whole. Example:
   * layout index 1 with value 13 stores 12.
   */
  public static int[] writeAttr(int index, int newVal, int[] buf, int type)
  {
    int size;
    int[] masks;

    if (type == 1)
    {
      size = 16;
      masks = styleMasks;
    }
    else
    {
      size = 23;
      masks = layoutMasks;
    }

    if (buf == null)
    {
      buf = new int[size];
    }
    else if (buf.length < size)
    {
      int[] newBuf = new int[size];
      System.arraycopy(buf, 0, newBuf, 0, buf.length);
      buf = newBuf;
    }

    buf[0] |= (1 << index);

    if (index < masks.length)
    {
      buf[1] &= ~masks[index];
      buf[1] |= (newVal & masks[index]);
    }
    else
    {
      buf[index + 2 - masks.length] = newVal;
    }

    return buf;
  }

  static
  {
    clipRect = new int[4];

    // mask for each bit field attribute
    styleMasks = new int[] { 3, 12, 48, 64, 128, 256, 1536, 2048, 4096 };

    // Nine style masks, so style indices 9 and up are plain values starting at buf[2]; the default
    // table uses the same presence word, bit-field word and value layout.
    defaultStyle = new int[] { -1, 7304, -1, -1, 1, 1, 1, 1, 0, 7829503, 0, 16777215, 8421504, 12632256,
        4456448, 11171584 };

    // Six layout masks, so layout indices 0 to 5 are bit fields and indices 6 and up are plain
    // values starting at buf[2].
    layoutMasks = new int[] { 3, 12, 16, 32, 64, 128 };

    defaultLayout = new int[] { -1, 26, 2, 2, 2, 0, 0, -1, -1, -1, 20, 12, 12, 2, 6, 1, 4456448, 0, 68,
        10526880, 16711680, 10027008, 0 };
  }

}
