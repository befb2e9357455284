/*
 * Stand-in for ML Kit here (see InputImage): finds every QR code in the picture with ZXing, on a
 * worker thread, as a real play-services Task. No code found is an empty list.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanner {
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    BarcodeScanner() {}

    public Task<List<Barcode>> process(InputImage imagen) {
        return Tasks.call(hilo, () -> leer(imagen.bitmap()));
    }

    public void close() { hilo.shutdown(); }

    private static List<Barcode> leer(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixeles = new int[w * h];
        bitmap.getPixels(pixeles, 0, w, 0, 0, w, h);
        List<Barcode> codigos = new ArrayList<>();
        try {
            for (Result r : new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixeles)))))
                codigos.add(new Barcode(r.getText()));
        } catch (NotFoundException ninguno) {
            // No QR in the picture.
        }
        return codigos;
    }
}
