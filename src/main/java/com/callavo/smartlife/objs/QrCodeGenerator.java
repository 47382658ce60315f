/*
 * Builds a QR code image from text that is first encrypted with CryptoUtil.encryptAes using the
 * two KeyConstants keys. ZXing encodes the ciphertext text at a 500×500 size, and cropToContent
 * cuts the matrix down to the dark area so the white border falls away. Each matrix cell is then
 * painted as one pixel of an ARGB bitmap. Any failure along the way is logged, and createQrCode
 * returns null.
 */
package com.callavo.smartlife.objs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.callavo.smartlife.notice.KeyConstants;
import com.callavo.smartlife.util.CryptoUtil;

import java.util.Hashtable;

public class QrCodeGenerator {
    Context context;

    public QrCodeGenerator(Context context) {
        this.context = context;
    }

    public Bitmap createQrCode(String content) {
        Bitmap qrCode = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // Tells ZXing which character set to use when it puts the text into the code.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            byte[] encrypted =  CryptoUtil.encryptAes(
                    KeyConstants.secondKey, KeyConstants.firstKey,
                    content.getBytes("UTF-8"));
            // encryptAes gives Base64 ASCII bytes, so the default charset reads them as they are.
            String qrContent = new String(encrypted);

            // The 500×500 size applies before cropping, so the returned bitmap is smaller than 500
            // on each side by the border that was removed.
            BitMatrix bitMatrix = writer.encode(qrContent,
                    BarcodeFormat.QR_CODE, 500, 500, hints);

            // 裁切二維碼，僅保留有內容的部分
            bitMatrix = cropToContent(bitMatrix);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            // 創建像素數組
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so the cell at (x, y) sits at y*width + x, which
                // matches the stride passed to setPixels.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            // 生成 Bitmap
            qrCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrCode.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qrCode;
    }

    /**
     * 裁切 BitMatrix，只保留有內容的部分
     */
    public BitMatrix cropToContent(BitMatrix original) {
        // The array holds the left, top, width and height of the set cells; for an all-white
        // matrix it is null, and the failure reaches the catch in createQrCode.
        int[] enclosingRectangle = original.getEnclosingRectangle();
        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        // Adding 1 makes the copy one cell wider and taller than the reported box; for example, a
        // reported width of 450 copies 451 columns starting at left.
        int width = enclosingRectangle[2] + 1;
        int height = enclosingRectangle[3] + 1;
        BitMatrix cropped = new BitMatrix(width, height);
        cropped.clear();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (original.get(left + x, top + y)) {
                    cropped.set(x, y);
                }
            }
        }
        return cropped;
    }
}
