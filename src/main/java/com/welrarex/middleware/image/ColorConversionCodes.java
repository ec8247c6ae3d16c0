/*
 * Holds the integer color-conversion codes that ImageData.getColorType returns, so a consumer can
 * tell how to turn an image's bytes into its target color order. BitmapImageData uses
 * COLOR_RGB2BGR and CameraImageData uses COLOR_YUV2BGR_NV21. Each distinct conversion has its own
 * number, and alternate names are aliases initialized from an earlier field, so both names hold
 * the same int. The fields are static, package-private and not final, so only classes in this
 * package can read them, and the values are read at run time rather than inlined as compile-time
 * constants.
 */
package com.welrarex.middleware.image;

public class ColorConversionCodes {
    /**
     * Aliases copy the value at class initialization in textual order, so each alias must be
     * declared after its source field. A forward reference by simple name would not compile, and
     * reassigning a source later would not update its alias.
     */
    static int COLOR_BGR2BGRA = 0; //!< add alpha channel to RGB or BGR image
    static int COLOR_RGB2RGBA = COLOR_BGR2BGRA;

    static int COLOR_BGRA2BGR = 1; //!< remove alpha channel from RGB or BGR image
    static int COLOR_RGBA2RGB = COLOR_BGRA2BGR;

    /**
     * Reversing the channel order reads the same in both directions, so one number, 2, serves both
     * BGR2RGBA and RGB2BGRA; the same pattern gives 3, 4 and 5 below.
     */
    static int COLOR_BGR2RGBA = 2; //!< convert between RGB and BGR color spaces (with or without alpha channel)
    static int COLOR_RGB2BGRA = COLOR_BGR2RGBA;

    static int COLOR_RGBA2BGR = 3;
    static int COLOR_BGRA2RGB = COLOR_RGBA2BGR;

    static int COLOR_BGR2RGB = 4;
    /**
     * BitmapImageData.getColorType returns this alias, which resolves to 4.
     */
    static int COLOR_RGB2BGR = COLOR_BGR2RGB;

    static int COLOR_BGRA2RGBA = 5;
    static int COLOR_RGBA2BGRA = COLOR_BGRA2RGBA;

    static int COLOR_BGR2GRAY = 6; //!< convert between RGB/BGR and grayscale, @ref color_convert_rgb_gray "color conversions"
    /**
     * Conversions to grayscale get separate numbers per input order, 6 for BGR and 7 for RGB,
     * because which byte is read as red differs. Expanding gray to three channels writes equal
     * bytes, so GRAY2RGB shares 8 with GRAY2BGR.
     */
    static int COLOR_RGB2GRAY = 7;
    static int COLOR_GRAY2BGR = 8;
    static int COLOR_GRAY2RGB = COLOR_GRAY2BGR;
    static int COLOR_GRAY2BGRA = 9;
    static int COLOR_GRAY2RGBA = COLOR_GRAY2BGRA;
    static int COLOR_BGRA2GRAY = 10;
    static int COLOR_RGBA2GRAY = 11;

    /**
     * The 16-bit 565 family runs from 12 to 19 without aliases, with one number per source and
     * target order.
     */
    static int COLOR_BGR2BGR565 = 12; //!< convert between RGB/BGR and BGR565 (16-bit images)
    static int COLOR_RGB2BGR565 = 13;
    static int COLOR_BGR5652BGR = 14;
    static int COLOR_BGR5652RGB = 15;
    static int COLOR_BGRA2BGR565 = 16;
    static int COLOR_RGBA2BGR565 = 17;
    static int COLOR_BGR5652BGRA = 18;
    static int COLOR_BGR5652RGBA = 19;

    static int COLOR_GRAY2BGR565 = 20; //!< convert between grayscale to BGR565 (16-bit images)
    static int COLOR_BGR5652GRAY = 21;

    static int COLOR_BGR2BGR555 = 22; //!< convert between RGB/BGR and BGR555 (16-bit images)
    static int COLOR_RGB2BGR555 = 23;
    static int COLOR_BGR5552BGR = 24;
    static int COLOR_BGR5552RGB = 25;
    static int COLOR_BGRA2BGR555 = 26;
    static int COLOR_RGBA2BGR555 = 27;
    static int COLOR_BGR5552BGRA = 28;
    static int COLOR_BGR5552RGBA = 29;

    static int COLOR_GRAY2BGR555 = 30; //!< convert between grayscale and BGR555 (16-bit images)
    static int COLOR_BGR5552GRAY = 31;

    static int COLOR_BGR2XYZ = 32; //!< convert RGB/BGR to CIE XYZ, @ref color_convert_rgb_xyz "color conversions"
    static int COLOR_RGB2XYZ = 33;
    static int COLOR_XYZ2BGR = 34;
    static int COLOR_XYZ2RGB = 35;

    static int COLOR_BGR2YCrCb = 36; //!< convert RGB/BGR to luma-chroma (aka YCC), @ref color_convert_rgb_ycrcb "color conversions"
    static int COLOR_RGB2YCrCb = 37;
    static int COLOR_YCrCb2BGR = 38;
    static int COLOR_YCrCb2RGB = 39;

    /**
     * Numbers 42 and 43 are not assigned here: HSV ends at 41 and Lab starts at 44, so the codes
     * are not contiguous.
     */
    static int COLOR_BGR2HSV = 40; //!< convert RGB/BGR to HSV (hue saturation value), @ref color_convert_rgb_hsv "color conversions"
    static int COLOR_RGB2HSV = 41;

    static int COLOR_BGR2Lab = 44; //!< convert RGB/BGR to CIE Lab, @ref color_convert_rgb_lab "color conversions"
    static int COLOR_RGB2Lab = 45;

    static int COLOR_BayerBG2BGR = 46; //!< demosaicing, @ref color_convert_bayer "color conversions"
    static int COLOR_BayerGB2BGR = 47;
    static int COLOR_BayerRG2BGR = 48;
    static int COLOR_BayerGR2BGR = 49;

    /**
     * A Bayer-to-RGB name reuses the Bayer-to-BGR code of the mirrored pattern: BayerBG2RGB takes
     * BayerRG2BGR's 48, and BayerRG2RGB takes BayerBG2BGR's 46. The VNG, EA and BGRA groups below
     * repeat this mapping.
     */
    static int COLOR_BayerBG2RGB = COLOR_BayerRG2BGR;
    static int COLOR_BayerGB2RGB = COLOR_BayerGR2BGR;
    static int COLOR_BayerRG2RGB = COLOR_BayerBG2BGR;
    static int COLOR_BayerGR2RGB = COLOR_BayerGB2BGR;

    static int COLOR_BGR2Luv = 50; //!< convert RGB/BGR to CIE Luv, @ref color_convert_rgb_luv "color conversions"
    static int COLOR_RGB2Luv = 51;
    static int COLOR_BGR2HLS = 52; //!< convert RGB/BGR to HLS (hue lightness saturation), @ref color_convert_rgb_hls "color conversions"
    static int COLOR_RGB2HLS = 53;

    static int COLOR_HSV2BGR = 54; //!< backward conversions HSV to RGB/BGR
    static int COLOR_HSV2RGB = 55;

    static int COLOR_Lab2BGR = 56; //!< backward conversions Lab to RGB/BGR
    static int COLOR_Lab2RGB = 57;
    static int COLOR_Luv2BGR = 58; //!< backward conversions Luv to RGB/BGR
    static int COLOR_Luv2RGB = 59;
    static int COLOR_HLS2BGR = 60; //!< backward conversions HLS to RGB/BGR
    static int COLOR_HLS2RGB = 61;
    /**
     * VNG demosaicing numbers 62 to 65 follow the same four patterns as 46 to 49.
     */
    static int COLOR_BayerBG2BGR_VNG = 62; //!< demosaicing using Variable Number of Gradients
    static int COLOR_BayerGB2BGR_VNG = 63;
    static int COLOR_BayerRG2BGR_VNG = 64;
    static int COLOR_BayerGR2BGR_VNG = 65;

    static int COLOR_BayerBG2RGB_VNG = COLOR_BayerRG2BGR_VNG;
    static int COLOR_BayerGB2RGB_VNG = COLOR_BayerGR2BGR_VNG;
    static int COLOR_BayerRG2RGB_VNG = COLOR_BayerBG2BGR_VNG;
    static int COLOR_BayerGR2RGB_VNG = COLOR_BayerGB2BGR_VNG;

    /**
     * The FULL variants, 66 to 73, are separate numbers from the plain HSV and HLS codes.
     */
    static int COLOR_BGR2HSV_FULL = 66; //!< convert RGB/BGR to HSV (CV_8U: [0,255] sat and val, [0,180] hue)
    static int COLOR_RGB2HSV_FULL = 67;
    static int COLOR_BGR2HLS_FULL = 68;
    static int COLOR_RGB2HLS_FULL = 69;

    static int COLOR_HSV2BGR_FULL = 70;
    static int COLOR_HSV2RGB_FULL = 71;
    static int COLOR_HLS2BGR_FULL = 72;
    static int COLOR_HLS2RGB_FULL = 73;

    static int COLOR_LBGR2Lab = 74;
    static int COLOR_LRGB2Lab = 75;
    static int COLOR_LBGR2Luv = 76;
    static int COLOR_LRGB2Luv = 77;

    static int COLOR_Lab2LBGR = 78;
    static int COLOR_Lab2LRGB = 79;
    static int COLOR_Luv2LBGR = 80;
    static int COLOR_Luv2LRGB = 81;

    static int COLOR_BGR2YUV = 82; //!< convert between RGB/BGR and YUV
    static int COLOR_RGB2YUV = 83;
    static int COLOR_YUV2BGR = 84;
    static int COLOR_YUV2RGB = 85;

    static int COLOR_BayerBG2GRAY = 86; //!< demosaicing, @ref color_convert_bayer "color conversions"
    static int COLOR_BayerGB2GRAY = 87;
    static int COLOR_BayerRG2GRAY = 88;
    static int COLOR_BayerGR2GRAY = 89;

    static int COLOR_YUV2RGB_NV12 = 90;
    static int COLOR_YUV2BGR_NV12 = 91;
    static int COLOR_YUV2RGB_NV21 = 92;
    static int COLOR_YUV2BGR_NV21 = 93;
    /**
     * The semi-planar YUV420sp names point at the NV21 codes, so YUV420sp2BGR equals
     * COLOR_YUV2BGR_NV21, 93, the value CameraImageData.getColorType returns.
     */
    static int COLOR_YUV420sp2RGB = COLOR_YUV2RGB_NV21;
    static int COLOR_YUV420sp2BGR = COLOR_YUV2BGR_NV21;

    static int COLOR_YUV2RGBA_NV12 = 94;
    static int COLOR_YUV2BGRA_NV12 = 95;
    static int COLOR_YUV2RGBA_NV21 = 96;
    static int COLOR_YUV2BGRA_NV21 = 97;
    static int COLOR_YUV420sp2RGBA = COLOR_YUV2RGBA_NV21;
    static int COLOR_YUV420sp2BGRA = COLOR_YUV2BGRA_NV21;

    static int COLOR_YUV2RGB_YV12 = 98;
    static int COLOR_YUV2BGR_YV12 = 99;
    static int COLOR_YUV2RGB_IYUV = 100;
    static int COLOR_YUV2BGR_IYUV = 101;
    /**
     * The I420 names alias the IYUV codes 100 and 101, while the planar YUV420p names alias the
     * YV12 codes 98 and 99.
     */
    static int COLOR_YUV2RGB_I420 = COLOR_YUV2RGB_IYUV;
    static int COLOR_YUV2BGR_I420 = COLOR_YUV2BGR_IYUV;
    static int COLOR_YUV420p2RGB = COLOR_YUV2RGB_YV12;
    static int COLOR_YUV420p2BGR = COLOR_YUV2BGR_YV12;

    static int COLOR_YUV2RGBA_YV12 = 102;
    static int COLOR_YUV2BGRA_YV12 = 103;
    static int COLOR_YUV2RGBA_IYUV = 104;
    static int COLOR_YUV2BGRA_IYUV = 105;
    static int COLOR_YUV2RGBA_I420 = COLOR_YUV2RGBA_IYUV;
    static int COLOR_YUV2BGRA_I420 = COLOR_YUV2BGRA_IYUV;
    static int COLOR_YUV420p2RGBA = COLOR_YUV2RGBA_YV12;
    static int COLOR_YUV420p2BGRA = COLOR_YUV2BGRA_YV12;

    /**
     * Every 4:2:0 layout in this block, planar or semi-planar, resolves to the one gray code 106.
     */
    static int COLOR_YUV2GRAY_420 = 106;
    static int COLOR_YUV2GRAY_NV21 = COLOR_YUV2GRAY_420;
    static int COLOR_YUV2GRAY_NV12 = COLOR_YUV2GRAY_420;
    static int COLOR_YUV2GRAY_YV12 = COLOR_YUV2GRAY_420;
    static int COLOR_YUV2GRAY_IYUV = COLOR_YUV2GRAY_420;
    static int COLOR_YUV2GRAY_I420 = COLOR_YUV2GRAY_420;
    static int COLOR_YUV420sp2GRAY = COLOR_YUV2GRAY_420;
    static int COLOR_YUV420p2GRAY = COLOR_YUV2GRAY_420;

    /**
     * Packed 4:2:2 codes: UYVY is 107 and 108, with Y422 and UYNV as aliases; 109 and 110 are not
     * assigned before the RGBA pair at 111.
     */
    static int COLOR_YUV2RGB_UYVY = 107;
    static int COLOR_YUV2BGR_UYVY = 108;
    static int COLOR_YUV2RGB_Y422 = COLOR_YUV2RGB_UYVY;
    static int COLOR_YUV2BGR_Y422 = COLOR_YUV2BGR_UYVY;
    static int COLOR_YUV2RGB_UYNV = COLOR_YUV2RGB_UYVY;
    static int COLOR_YUV2BGR_UYNV = COLOR_YUV2BGR_UYVY;

    static int COLOR_YUV2RGBA_UYVY = 111;
    static int COLOR_YUV2BGRA_UYVY = 112;
    static int COLOR_YUV2RGBA_Y422 = COLOR_YUV2RGBA_UYVY;
    static int COLOR_YUV2BGRA_Y422 = COLOR_YUV2BGRA_UYVY;
    static int COLOR_YUV2RGBA_UYNV = COLOR_YUV2RGBA_UYVY;
    static int COLOR_YUV2BGRA_UYNV = COLOR_YUV2BGRA_UYVY;

    /**
     * YUY2 and YVYU take 115 to 122, with YUYV and YUNV aliasing YUY2; 113 and 114 are skipped.
     */
    static int COLOR_YUV2RGB_YUY2 = 115;
    static int COLOR_YUV2BGR_YUY2 = 116;
    static int COLOR_YUV2RGB_YVYU = 117;
    static int COLOR_YUV2BGR_YVYU = 118;
    static int COLOR_YUV2RGB_YUYV = COLOR_YUV2RGB_YUY2;
    static int COLOR_YUV2BGR_YUYV = COLOR_YUV2BGR_YUY2;
    static int COLOR_YUV2RGB_YUNV = COLOR_YUV2RGB_YUY2;
    static int COLOR_YUV2BGR_YUNV = COLOR_YUV2BGR_YUY2;

    static int COLOR_YUV2RGBA_YUY2 = 119;
    static int COLOR_YUV2BGRA_YUY2 = 120;
    static int COLOR_YUV2RGBA_YVYU = 121;
    static int COLOR_YUV2BGRA_YVYU = 122;
    static int COLOR_YUV2RGBA_YUYV = COLOR_YUV2RGBA_YUY2;
    static int COLOR_YUV2BGRA_YUYV = COLOR_YUV2BGRA_YUY2;
    static int COLOR_YUV2RGBA_YUNV = COLOR_YUV2RGBA_YUY2;
    static int COLOR_YUV2BGRA_YUNV = COLOR_YUV2BGRA_YUY2;

    static int COLOR_YUV2GRAY_UYVY = 123;
    static int COLOR_YUV2GRAY_YUY2 = 124;
    static int COLOR_YUV2GRAY_Y422 = COLOR_YUV2GRAY_UYVY;
    static int COLOR_YUV2GRAY_UYNV = COLOR_YUV2GRAY_UYVY;
    static int COLOR_YUV2GRAY_YVYU = COLOR_YUV2GRAY_YUY2;
    static int COLOR_YUV2GRAY_YUYV = COLOR_YUV2GRAY_YUY2;
    static int COLOR_YUV2GRAY_YUNV = COLOR_YUV2GRAY_YUY2;

    /**
     * Premultiplying alpha and undoing it are separate codes, 125 and 126, with no BGR aliases.
     */
    static int COLOR_RGBA2mRGBA = 125; //!< alpha premultiplication
    static int COLOR_mRGBA2RGBA = 126;

    /**
     * The RGB-to-4:2:0 codes 127 to 134 have no aliases between RGB and BGR; only the I420 and
     * IYUV names share values.
     */
    static int COLOR_RGB2YUV_I420 = 127; //!< convert between RGB/BGR and YUV (4:2:0 family)
    static int COLOR_BGR2YUV_I420 = 128;
    static int COLOR_RGB2YUV_IYUV = COLOR_RGB2YUV_I420;
    static int COLOR_BGR2YUV_IYUV = COLOR_BGR2YUV_I420;

    static int COLOR_RGBA2YUV_I420 = 129;
    static int COLOR_BGRA2YUV_I420 = 130;
    static int COLOR_RGBA2YUV_IYUV = COLOR_RGBA2YUV_I420;
    static int COLOR_BGRA2YUV_IYUV = COLOR_BGRA2YUV_I420;
    static int COLOR_RGB2YUV_YV12 = 131;
    static int COLOR_BGR2YUV_YV12 = 132;
    static int COLOR_RGBA2YUV_YV12 = 133;
    static int COLOR_BGRA2YUV_YV12 = 134;

    /**
     * Edge-aware demosaicing repeats the pattern order at 135 to 138, and the BGRA outputs take
     * 139 to 142.
     */
    static int COLOR_BayerBG2BGR_EA = 135; //!< Demosaicing using Edge-Aware algorithm
    static int COLOR_BayerGB2BGR_EA = 136;
    static int COLOR_BayerRG2BGR_EA = 137;
    static int COLOR_BayerGR2BGR_EA = 138;

    static int COLOR_BayerBG2RGB_EA = COLOR_BayerRG2BGR_EA;
    static int COLOR_BayerGB2RGB_EA = COLOR_BayerGR2BGR_EA;
    static int COLOR_BayerRG2RGB_EA = COLOR_BayerBG2BGR_EA;
    static int COLOR_BayerGR2RGB_EA = COLOR_BayerGB2BGR_EA;

    static int COLOR_BayerBG2BGRA = 139; //!< convert Bayer raw to BGRA (5-6-5 or 5-5-5 for 16-bit images)
    static int COLOR_BayerGB2BGRA = 140;
    static int COLOR_BayerRG2BGRA = 141;
    static int COLOR_BayerGR2BGRA = 142;

    static int COLOR_BayerBG2RGBA = COLOR_BayerRG2BGRA;
    static int COLOR_BayerGB2RGBA = COLOR_BayerGR2BGRA;
    static int COLOR_BayerRG2RGBA = COLOR_BayerBG2BGRA;
    static int COLOR_BayerGR2RGBA = COLOR_BayerGB2BGRA;

    /**
     * The four-letter Bayer names alias the two-letter ones with the same mirroring:
     * BayerBGGR2BGRA takes BayerRG2BGRA's 141.
     */
    static int COLOR_BayerBGGR2BGRA = COLOR_BayerRG2BGRA;
    static int COLOR_BayerGBRG2BGRA = COLOR_BayerGR2BGRA;
    static int COLOR_BayerRGGB2BGRA = COLOR_BayerBG2BGRA;
    static int COLOR_BayerGRBG2BGRA = COLOR_BayerGB2BGRA;

    static int COLOR_BayerBGGR2RGBA = COLOR_BayerRG2RGBA;
    static int COLOR_BayerGBRG2RGBA = COLOR_BayerGR2RGBA;
    static int COLOR_BayerRGGB2RGBA = COLOR_BayerBG2RGBA;
    static int COLOR_BayerGRBG2RGBA = COLOR_BayerGB2RGBA;

    /**
     * These resolve through two alias steps: BayerBGGR2RGB takes BayerRG2RGB, which already took
     * BayerBG2BGR, so it is 46, while BayerBGGR2BGR is directly BayerRG2BGR, 48.
     */
    static int COLOR_BayerBGGR2RGB = COLOR_BayerRG2RGB;
    static int COLOR_BayerGBRG2RGB = COLOR_BayerGR2RGB;
    static int COLOR_BayerRGGB2RGB = COLOR_BayerBG2RGB;
    static int COLOR_BayerGRBG2RGB = COLOR_BayerGB2RGB;

    static int COLOR_BayerBGGR2BGR = COLOR_BayerRG2BGR;
    static int COLOR_BayerGBRG2BGR = COLOR_BayerGR2BGR;
    static int COLOR_BayerRGGB2BGR = COLOR_BayerBG2BGR;
    static int COLOR_BayerGRBG2BGR = COLOR_BayerGB2BGR;

    /**
     * BayerBGGR2GRAY takes BayerRG2GRAY, 88, through the same BGGR-to-RG renaming used for the
     * color outputs.
     */
    static int COLOR_BayerBGGR2GRAY = COLOR_BayerRG2GRAY;
    static int COLOR_BayerGBRG2GRAY = COLOR_BayerGR2GRAY;
    static int COLOR_BayerRGGB2GRAY = COLOR_BayerBG2GRAY;
    static int COLOR_BayerGRBG2GRAY = COLOR_BayerGB2GRAY;

    static int COLOR_BayerBGGR2BGR_VNG = COLOR_BayerRG2BGR_VNG;
    static int COLOR_BayerGBRG2BGR_VNG = COLOR_BayerGR2BGR_VNG;
    static int COLOR_BayerRGGB2BGR_VNG = COLOR_BayerBG2BGR_VNG;
    static int COLOR_BayerGRBG2BGR_VNG = COLOR_BayerGB2BGR_VNG;

    static int COLOR_BayerBGGR2RGB_VNG = COLOR_BayerRG2RGB_VNG;
    static int COLOR_BayerGBRG2RGB_VNG = COLOR_BayerGR2RGB_VNG;
    static int COLOR_BayerRGGB2RGB_VNG = COLOR_BayerBG2RGB_VNG;
    static int COLOR_BayerGRBG2RGB_VNG = COLOR_BayerGB2RGB_VNG;

    static int COLOR_BayerBGGR2BGR_EA = COLOR_BayerRG2BGR_EA;
    static int COLOR_BayerGBRG2BGR_EA = COLOR_BayerGR2BGR_EA;
    static int COLOR_BayerRGGB2BGR_EA = COLOR_BayerBG2BGR_EA;
    static int COLOR_BayerGRBG2BGR_EA = COLOR_BayerGB2BGR_EA;

    static int COLOR_BayerBGGR2RGB_EA = COLOR_BayerRG2RGB_EA;
    static int COLOR_BayerGBRG2RGB_EA = COLOR_BayerGR2RGB_EA;
    static int COLOR_BayerRGGB2RGB_EA = COLOR_BayerBG2RGB_EA;
    static int COLOR_BayerGRBG2RGB_EA = COLOR_BayerGB2RGB_EA;

    /**
     * One more than the highest code used, 142, so every assigned code is below 143.
     */
    static int COLOR_COLORCVT_MAX = 143;
}
