/*
 * Holds one tour picture as read by Gson: an id, a plain and an SSL URL template, and a verified
 * flag. A concrete image URL is made by putting a GyGPictureFormat id in place of the [format_id]
 * placeholder of a template. The nested enum lists the known formats with their pixel size, crop
 * flag and JPEG quality, and its findBest picks the format that fits a requested size. GyGTour
 * calls findBest and then getSSLUrl to turn its first picture into an image URI.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//immutable
//used for GSON serialization
@SuppressWarnings("UnusedDeclaration") public class GyGPicture {

  @Expose private long    id;
  @Expose @SerializedName("url") private String  urlTemplate;
  @Expose @SerializedName("ssl_url") private String  sslUrlTemplate;
  @Expose private boolean verified;

  /**
   * Gson instantiates through this private constructor, which keeps other classes from building
   * pictures directly.
   */
  private GyGPicture() {
  }

  public long getId() {
    return id;
  }

  public String getUrlTemplate() {
    return urlTemplate;
  }

  /**
   * Replaces every literal [format_id] in the template with the format's numeric id, so for
   * FORMAT_50 each [format_id] becomes 50. The brackets are escaped because replaceAll takes a
   * regular expression. A null template returns null without touching format, but a non-null
   * template needs a non-null format.
   */
  public String getUrl(GyGPictureFormat format) {
    String urlTemplate = getUrlTemplate();
    return urlTemplate == null ? null : urlTemplate.replaceAll("\\[format_id\\]", String.valueOf(format.getId()));
  }

  public String getSSLUrlTemplate() {
    return sslUrlTemplate;
  }

  /**
   * Same substitution as getUrl, applied to the ssl_url template; this is the variant GyGTour
   * uses.
   */
  public String getSSLUrl(GyGPictureFormat format) {
    String sslUrlTemplate = getSSLUrlTemplate();
    return sslUrlTemplate == null ? null : sslUrlTemplate.replaceAll("\\[format_id\\]", String.valueOf(format.getId()));
  }

  public boolean isVerified() {
    return verified;
  }

  @Override
  public String toString() {
    return "GyGPicture{" +
           "id=" + id +
           ", urlTemplate='" + urlTemplate + '\'' +
           ", sslUrlTemplate='" + sslUrlTemplate + '\'' +
           ", verified=" + verified +
           '}';
  }

  /**
   * Each constant carries the id substituted into URL templates, a width and height in pixels, a
   * crop flag and a JPEG quality. Ids skip some values (56 to 59 and 82 are absent), so a format
   * is identified by getId, not by its ordinal. Non-crop constants set one side to -1, and
   * findBest then compares only the other side.
   */
  public enum GyGPictureFormat {
    FORMAT_1(1, 80, 80, true, 70),
    FORMAT_2(2, 100, 100, true, 60),
    FORMAT_3(3, 50, 50, true, 70),
    FORMAT_4(4, 280, -1, false, 70),
    FORMAT_5(5, 150, -1, false, 70),
    FORMAT_6(6, 200, 140, true, 70),
    FORMAT_7(7, 70, 70, true, 70),
    FORMAT_8(8, 55, 55, true, 70),
    FORMAT_9(9, 240, -1, false, 70),
    FORMAT_10(10, 150, 150, true, 70),
    FORMAT_11(11, 80, 80, true, 70),
    FORMAT_12(12, 150, 150, true, 70),
    FORMAT_13(13, 55, 55, true, 70),
    FORMAT_14(14, 120, 120, true, 70),
    FORMAT_15(15, 60, 60, true, 60),
    FORMAT_16(16, 85, 85, true, 70),
    FORMAT_17(17, 260, -1, false, 70),
    FORMAT_18(18, 86, 86, true, 70),
    FORMAT_19(19, 130, 130, true, 70),
    FORMAT_20(20, 30, 30, true, 80),
    FORMAT_21(21, 640, 480, true, 90),
    FORMAT_22(22, 28, 28, true, 80),
    FORMAT_23(23, -1, 70, false, 70),
    FORMAT_24(24, 2500, 2500, true, 80),
    FORMAT_25(25, 185, 133, true, 90),
    FORMAT_26(26, 190, 90, true, 80),
    FORMAT_27(27, 115, 74, true, 70),
    FORMAT_28(28, 175, 114, true, 70),
    FORMAT_29(29, 173, 73, true, 70),
    FORMAT_30(30, 192, 81, true, 70),
    FORMAT_31(31, 150, 70, true, 80),
    FORMAT_32(32, 80, 55, true, 75),
    FORMAT_33(33, 102, 65, true, 70),
    FORMAT_34(34, 266, 186, true, 90),
    FORMAT_35(35, 96, 60, true, 80),
    FORMAT_36(36, 150, 100, true, 80),
    FORMAT_37(37, 100, 75, true, 70),
    FORMAT_38(38, 320, 210, true, 70),
    FORMAT_39(39, 580, 300, true, 80),
    FORMAT_40(40, 880, 320, true, 80),
    FORMAT_41(41, 200, 160, true, 80),
    FORMAT_42(42, 284, 177, true, 70),
    FORMAT_43(43, 568, 354, true, 70),
    FORMAT_44(44, 66, 55, true, 70),
    FORMAT_45(45, 132, 110, true, 70),
    FORMAT_46(46, 200, 150, true, 70),
    FORMAT_47(47, 220, 93, true, 80),
    FORMAT_48(48, 584, 320, true, 80),
    FORMAT_49(49, 880, 400, true, 85),
    FORMAT_50(50, 200, 200, true, 90),
    FORMAT_51(51, 26, 26, true, 100),
    FORMAT_52(52, 90, 90, true, 100),
    FORMAT_53(53, 180, 180, true, 90),
    FORMAT_54(54, 320, 290, true, 100),
    FORMAT_55(55, 640, 580, true, 100),

    FORMAT_60(60, 480, 320, true, 100),
    FORMAT_61(61, 768, 512, true, 100),
    FORMAT_62(62, 480, 435, true, 100),
    FORMAT_63(63, 768, 696, true, 100),
    FORMAT_64(64, 98, 66, true, 100),
    FORMAT_65(65, 147, 99, true, 100),
    FORMAT_66(66, 196, 132, true, 100),

    FORMAT_67(67, 240, 160, true, 50),
    FORMAT_68(68, 480, 320, true, 50),
    FORMAT_69(69, 720, 480, true, 50),
    FORMAT_70(70, 960, 640, true, 50),
    FORMAT_71(71, 880, 180, true, 100),

    FORMAT_72(72, 2440, 500, true, 40),
    FORMAT_73(73, 900, 600, true, 40),
    FORMAT_74(74, 1200, 800, true, 40),
    FORMAT_75(75, 1440, 960, true, 40),
    FORMAT_76(76, 1920, 1280, true, 40),
    FORMAT_77(77, 1200, 800, true, 40),
    FORMAT_78(78, 1600, 1067, true, 40),
    FORMAT_79(79, 1920, 1280, true, 40),
    FORMAT_80(80, 2560, 1707, true, 40),

    FORMAT_81(81, 300, 260, true, 50),
    FORMAT_83(83, 658, 437, true, 50),
    FORMAT_84(84, 1200, 675, true, 60),
    FORMAT_85(85, 348, 261, true, 60),
    FORMAT_86(86, 348, 261, true, 60),
    FORMAT_87(87, 348, 261, true, 60),
    FORMAT_88(88, 2400, 1350, true, 40),
    FORMAT_89(89, 540, 350, true, 60),
    FORMAT_90(90, 1440, 700, true, 45),
    FORMAT_91(91, 345, 224, true, 60),
    FORMAT_92(92, 686, 386, true, 50),
    FORMAT_93(93, 2048, 550, true, 60),
    FORMAT_94(94, 1600, 550, true, 60),
    FORMAT_95(95, 1200, 550, true, 60),
    FORMAT_96(96, 992, 400, true, 40),
    FORMAT_97(97, 754, 390, true, 50),
    FORMAT_98(98, 1185, 616, true, 60),
    FORMAT_99(99, 1585, 792, true, 60),
    FORMAT_100(100, 2050, 1066, true, 60),

    FORMAT_101(101, 730, 444, true, 85),
    FORMAT_102(102, 180, 120, true, 85),
    FORMAT_103(103, 640, 578, true, 85),
    FORMAT_104(104, 194, 130, true, 85),
    FORMAT_105(105, 640, 416, true, 85),
    FORMAT_106(106, 620, 444, true, 85),
    FORMAT_107(107, 1440, 936, true, 85),
    FORMAT_108(108, 270, 180, true, 85),
    FORMAT_109(109, 960, 867, true, 85),
    FORMAT_110(110, 291, 195, true, 85),
    FORMAT_111(111, 960, 624, true, 85),
    FORMAT_112(112, 360, 240, true, 85),
    FORMAT_113(113, 930, 663, true, 85),
    FORMAT_114(114, 1212, 666, true, 85),
    FORMAT_115(115, 1242, 870, true, 85),
    FORMAT_116(116, 620, 442, true, 85),
    FORMAT_117(117, 300, 300, true, 85),
    FORMAT_118(118, 42, 42, true, 85),
    FORMAT_119(119, 63, 63, true, 85),
    FORMAT_120(120, 750, 580, true, 85),
    FORMAT_121(121, 750, 460, true, 85),
    FORMAT_122(122, 960, 687, true, 85),
    FORMAT_123(123, 640, 458, true, 85),
    FORMAT_124(124, 270, 270, true, 85),
    FORMAT_125(125, 183, 122, true, 85),
    FORMAT_126(126, 720, 660, true, 85),
    FORMAT_127(127, 750, 460, true, 85),
    FORMAT_128(128, 750, 580, true, 85),
    FORMAT_129(129, 960, 687, true, 85),

    FORMAT_130(130, 350, 200, true, 80),
    FORMAT_131(131, 240, 160, true, 80),
    FORMAT_132(132, 480, 320, true, 80),
    FORMAT_133(133, 90, 90, true, 80),
    FORMAT_134(134, 180, 180, true, 50),
    FORMAT_135(135, 640, 512, true, 85),
    FORMAT_136(136, 1080, 990, true, 85),
    FORMAT_137(137, 830, 660, true, 85),
    FORMAT_138(138, 182, 182, true, 85),
    FORMAT_139(139, 1125, 731, true, 85),
    FORMAT_140(140, 1362, 990, true, 85),
    FORMAT_141(141, 1125, 744, true, 85),
    FORMAT_142(142, 960, 768, true, 85),

    FORMAT_143(143, 2500, 2500, true, 80),
    FORMAT_144(144, 2500, 2500, true, 80),
    FORMAT_145(145, 960, 640, true, 80),
    FORMAT_146(146, 798, 532, true, 50),
    FORMAT_147(147, 420, 280, true, 80),
    FORMAT_148(148, 1200, 630, true, 90),
    FORMAT_149(149, 1080, 960, true, 70),

    FORMAT_150(150, 310, 389, true, 100),
    FORMAT_151(151, 760, 428, true, 70),
    FORMAT_152(152, 150, 150, true, 70),
    FORMAT_153(153, 300, 300, true, 100),

    FORMAT_154(154, 1200, 628, true, 90),
    FORMAT_155(155, 1080, 1080, true, 90),
    FORMAT_156(156, 640, 640, true, 90),

    ;

    private int     id;
    private int     width;
    private int     height;
    private boolean crop;
    private int jpegQuality;

    GyGPictureFormat(int id, int width, int height, boolean crop, int jpegQuality) {
      this.id = id;
      this.width = width;
      this.height = height;
      this.crop = crop;
      this.jpegQuality = jpegQuality;
    }

    public int getId() {
      return id;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public boolean isCrop() {
      return crop;
    }

    /**
     * Returns the format closest to a requested pixel size; crop selects one of two different
     * searches below, and each search has a non-null fallback, so the result is never null.
     */
    static GyGPictureFormat findBest(int width, int height, boolean crop) {
      GyGPictureFormat best = null;
      if (crop) {
        // Crop search: among formats at least as wide and as tall as requested, keep the one whose
        // area exceeds the requested area by the least; the candidate's own crop flag is not
        // checked here. Areas are computed as long, so the products cannot overflow int. Because
        // the comparison is strict, the earliest declared format wins a tie: 100x100 gives
        // FORMAT_2 and 200x200 gives FORMAT_50, each with zero excess.
        long bestDiff = Long.MAX_VALUE;
        long dimensionDiff = (long)width * (long)height;

        for (GyGPictureFormat format: values()) {
          if (format.width >= width && format.height >= height) {
            long diff = ((long) format.width * (long) format.height) - dimensionDiff;
            if (diff < bestDiff) {
              best = format;
              bestDiff = diff;
            }
          }
        }

        // Reached when no format covers both requested sides, for example with a request wider
        // than 2560 pixels.
        if (best == null) best = FORMAT_144; // if no suitable picture size was found just use the biggest
      }
      else {
        // Non-crop search over non-crop formats only, each compared on one side. bestRatioDiff is
        // the best ratio of format size to requested size so far: below 1, any larger ratio
        // replaces it; above 1, only a smaller ratio still above 1 replaces it; at exactly 1.0,
        // nothing replaces it.
        float bestRatioDiff = 0;
        for (GyGPictureFormat format : values()) {
          if (format.crop) continue;
          // A format with a positive height is compared on height and one with height -1 on width,
          // so FORMAT_23 (-1 x 70) is matched against the requested height and the others against
          // the requested width.
          int pictHeight = format.height > 0 ? format.height : format.width;
          int reqHeight = format.height > 0 ? height : width;

          // For a 200x100 request, FORMAT_4 gives 280/200 = 1.4 and is taken, FORMAT_5 gives 0.75
          // and is skipped, FORMAT_9 gives 1.2 and replaces it, and FORMAT_17 (1.3) and FORMAT_23
          // (70/100 = 0.7) are skipped, so FORMAT_9 is returned. A zero requested side makes the
          // ratio infinite.
          float ratioDiff = (float)pictHeight/reqHeight;
          if ((bestRatioDiff < 1.0f && ratioDiff > bestRatioDiff) ||
              (bestRatioDiff > 1.0f && (ratioDiff > 1.0f && ratioDiff < bestRatioDiff))) {
            best = format;
            bestRatioDiff = ratioDiff;
          }
        }

        // best stays null only when no ratio was positive, as with a negative requested side.
        if (best == null) best = FORMAT_4;
      }

      return best;
    }
  }

}
