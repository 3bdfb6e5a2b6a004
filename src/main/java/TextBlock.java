public final class TextBlock {
  private int lineCount; // 文本行数

  private int splitIndex = 0; // 前段行数，这些行使用图标旁的排版

  private int textWidth; // 文本渲染宽度

  public int boxWidth; // 文本框宽度

  public int height; // 度量行中的第五个值

  private int mode; // 字体模式（从style&3派生）

  String text; // 原始完整文本

  public int iconId; // 图标ID

  private int style; // 样式标志位

  private int fontId; // 字体ID

  private String[] lines; // 格式化结果：第0项为度量行，其后为文本行

  private int iconHeight; // 图标高度

  public static final int iconGap = Commander.screenWidth >>> 5; // 图标与文本之间的间距

  private int iconIndent; // 图标宽度加间距

  private boolean besideIcon; // 文本是否与图标并排排版

  /**
   * 便捷构造器
   * 等价于TextBlock(text, textBoxWidth, 85, 0, -1)，第三个参数未使用
   */
  public TextBlock(String text, int textBoxWidth, int fontId) {
    this(text, textBoxWidth, 85, 0, -1);
  }

  /**
   * 主构造器
   * @param text 原始文本
   * @param textBoxWidth 文本框宽度
   * @param fontId 字体ID
   * @param settings 样式标志位：
   *   低2位 = 字体模式
   *   0x0C = 文本行对齐方式
   *   0x30 = 图标对齐方式
   *   0x80 = 文本与图标并排
   *   0x100 = 传给格式化器的附加选项
   * @param imageId 图标ID（-1=不显示图标）
   */
  public TextBlock(String text, int textBoxWidth, int fontId, int settings, int imageId) {
    this.style = settings;
    this.text = text;
    this.fontId = fontId;

    // 从settings&3派生mode
    switch (settings & 3) {
      case 1:
        mode = 2;
        break;
      case 2:
        mode = 3;
        break;
      default:
        mode = 1;
        break;
    }

    // 处理图标尺寸
    if (imageId >= 0) {
      this.iconId = imageId;
      // The icon width plus iconGap gives the indent for lines beside the icon.
      iconIndent = Commander.getImageSize(imageId, 0) + iconGap;
      iconHeight = Commander.getImageSize(imageId, 1);
    } else {
      this.iconId = -1;
      iconIndent = 0;
      iconHeight = 0;
    }

    // 判定besideIcon
    // 条件：1) 文本框宽度 > 偏移；2) 有0x80标志；3) 图标不是居中模式
    besideIcon = textBoxWidth > iconIndent &&
                 (settings & 128) == 128 &&
                 (settings & 48) != 32;

    boolean wrapOption = (settings & 256) == 256;

    // 确保text非null
    if (text == null) {
      text = "";
    }
    this.text = text;

    // 调用格式化器
    // The metrics line comes back as lines[0] and text lines start at lines[1], so iconIndent and
    // iconHeight must be set before this call.
    lines = Commander.wrapText(text, textBoxWidth, fontId, besideIcon, iconIndent, iconHeight, wrapOption);

    // 解析格式化结果（第0行是度量行，不渲染）
    parseMetrics(lines[0]);
  }

  /**
   * 解析第一个元素（度量行）
   * 格式: "lineCount splitIndex textWidth boxWidth height"
   * 用空格分隔5个数字
   */
  private void parseMetrics(String metricsLine) {
    // The metrics line must hold exactly four spaces. A fifth space overflows this array, and that
    // step is outside every try.
    int[] spaces = new int[4];
    int idx = 0;

    if (metricsLine != null) {
      // 找到空格的位置（5个数之间的分隔）
      for (int i = 0; i < metricsLine.length(); i++) {
        if (metricsLine.charAt(i) == ' ') {
          spaces[idx++] = i;
        }
      }

      // 解析5个数字（lineCount, splitIndex, textWidth, boxWidth, height）
      // 使用try-catch因为某些字段可能无法解析
      try {
        // On failure lineCount keeps its current value, which is 0 right after construction.
        lineCount = Integer.valueOf(metricsLine.substring(0, spaces[0]));
      } catch (Exception e) {
        // 保留原值
      }
      try {
        splitIndex = Integer.valueOf(metricsLine.substring(spaces[0] + 1, spaces[1]));
      } catch (Exception e) {
        splitIndex = 0;
      }
      try {
        textWidth = Integer.valueOf(metricsLine.substring(spaces[1] + 1, spaces[2]));
      } catch (Exception e) {
        textWidth = 0;
      }

      try {
        boxWidth = Integer.valueOf(metricsLine.substring(spaces[2] + 1, spaces[3]));
      } catch (Exception e) {
        boxWidth = 0;
      }

      try {
        // Only NumberFormatException is caught here, unlike the other four fields.
        height = Integer.valueOf(metricsLine.substring(spaces[3] + 1, metricsLine.length()));
      } catch (NumberFormatException e) {
        height = 0;
      }
    } else {
      // 没有度量行时全部置零
      lineCount = 0;
      splitIndex = 0;
      textWidth = 0;
      boxWidth = 0;
      height = 0;
    }
  }

  /**
   * 渲染文本
   * 处理对齐和图标绘制
   * @param xPos 渲染X起点
   * @param yPos 渲染Y起点
   * @param textColor 传给字体设置的第0项
   * @param outlineColor 传给字体设置的第1项
   */
  public final void draw(int xPos, int yPos, int textColor, int outlineColor) {
    // 初始化渲染状态
    Commander.setFont(fontId, mode);
    Commander.setTextColor(0, textColor);
    Commander.setTextColor(1, outlineColor);

    // 确定渲染的行数，不超过lineCount
    int renderLineCount = lineCount;
    if (renderLineCount > lineCount) {
      renderLineCount = lineCount;
    }

    // 计算图标的水平偏移和锚点
    int iconX;
    int iconAnchor;
    if ((style & 48) == 32) {
      iconX = boxWidth / 2;
      iconAnchor = 17;
    } else {
      int halfpadding = 0;
      if ((style & 12) == 8) {
        // With centered text and boxWidth 200, textWidth 120, this gives 40. A right-side icon
        // then sits at 160.
        halfpadding = (boxWidth - textWidth) / 2;
      }
      if ((style & 48) == 0) {
        iconX = halfpadding;
        iconAnchor = 20;
      } else {
        iconX = boxWidth - halfpadding;
        iconAnchor = 24;
      }
    }

    // 图标是否在左侧
    boolean iconLeft = (style & 48) == 0;

    // 前段行（图标旁）与后续行的定位偏移和锚点
    int besideAnchor = 0;
    int lineAnchor = 0;
    int lineX = 0;
    int besideX = 0;

    switch (style & 12) {
      case 0:
        // 左侧对齐
        lineAnchor = 20;
        lineX = 0;
        besideAnchor = 20;
        if (iconLeft) {
          besideX = iconIndent;
        } else {
          besideX = 0;
        }
        break;

      case 4:
        // 右侧对齐
        lineAnchor = 24;
        lineX = boxWidth;
        besideAnchor = 24;
        if (iconLeft) {
          besideX = boxWidth;
        } else {
          besideX = boxWidth - iconIndent;
        }
        break;

      case 8:
        // 居中对齐
        lineAnchor = 17;
        lineX = boxWidth / 2;
        if (iconLeft) {
          besideAnchor = 20;
          // With boxWidth 200, textWidth 120 and iconIndent 30, lines beside the icon start at 40
          // + 30 = 70.
          besideX = (boxWidth - textWidth) / 2 + iconIndent;
        } else {
          besideAnchor = 24;
          // For a right-side icon the block is mirrored. With the same numbers this gives 200 - 40
          // - 30 = 130.
          besideX = boxWidth - (boxWidth - textWidth) / 2 - iconIndent;
        }
        break;
    }

    // 绘制图标（如果有）
    if (iconId >= 0) {
      Commander.drawImage(xPos + iconX, yPos, iconId, iconAnchor, 0);
    }

    // 文本不与图标并排时从图标下方开始
    int lineY = yPos;
    if (!besideIcon) {
      // When text does not sit beside the icon, it starts below it at the icon height.
      lineY = yPos + iconHeight;
    }

    // 渲染文本行，lines[1]开始是文本
    lineY = lineY + Commander.getFontHeight(fontId) * 0;
    for (int i = 0; i < renderLineCount; i++) {
      // A null line is skipped without advancing lineY, so the next line takes its place.
      if (lines[i + 1] == null) {
        continue; // 空行跳过
      }
      // The first splitIndex lines sit beside the icon and use besideX. Later lines use lineX
      // across the full box width.
      if (i < splitIndex) {
        // 图标旁的行
        Commander.drawString(lines[i + 1], 0, lines[i + 1].length(), xPos + besideX, lineY, besideAnchor);
      } else {
        Commander.drawString(lines[i + 1], 0, lines[i + 1].length(), xPos + lineX, lineY, lineAnchor);
      }
      lineY = lineY + Commander.getFontHeight(fontId);
    }
  }
}
