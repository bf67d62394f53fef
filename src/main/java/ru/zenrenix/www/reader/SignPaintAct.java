/*
 * Shows a drawing canvas where the client signs. The confirm button closes the screen, stops the
 * canvas thread and saves the drawing under a fixed file name. It then passes that name to
 * CardReaderData.sendSign. The clear button wipes the canvas so the client can sign again.
 */
package ru.zenrenix.www.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.io.FileNotFoundException;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.PainterCanvas;
import ru.zenrenix.www.utils.Logger;

public class SignPaintAct extends Activity {
    private PainterCanvas canvas;
    private Button confirmSignButton;
    private Button clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.sign_paint);
        canvas = (PainterCanvas) findViewById(R.id.canvas);

        confirmSignButton = (Button) findViewById(R.id.confirmSignButton);
        confirmSignButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // finish() only asks for the activity to close. The rest of this handler still
                // runs, so the save and send happen after the close request.
                finish();
                canvas.getThread().freeze();

                String signFileName = getPictureName();
                try {
                    saveBitmap(signFileName);
                } catch (RuntimeException e) {
                    // Only the FileNotFoundException that saveBitmap wraps is swallowed; it has
                    // already been logged there, and the signature is then not sent. Any other
                    // runtime exception is rethrown.
                    if (!(e.getCause() instanceof FileNotFoundException)) {
                        throw e;
                    }
                    return;
                }
                CardReaderData.sendSign(signFileName);
            }
        });

        clearButton = (Button) findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                canvas.getThread().clearBitmap();
            }
        });
    }

    private String getPictureName() {
        // Every confirmation uses this same name, which is also the one passed to sendSign.
        return "sign.jpeg";
    }

    public Bitmap getPicture() {
        return null;
    }

    private void saveBitmap(String fileName) {
        try {
            canvas.saveBitmap(fileName);
        }
        catch (FileNotFoundException e) {
            Logger.error("saveBitmap " + e.toString());
            // Wrapping the checked exception lets the click handler tell it apart by its cause.
            throw new RuntimeException(e);
        }
    }
}
