package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.SignatureListener;

/**
 * Dialog with a signature pad. OK hands the drawn signature to the SignatureListener as a
 * bitmap; Cancel hands it null, meaning no signature.
 */
public class CaptureSignatureDialog extends Dialog implements View.OnClickListener {
    private Button okBtn = null;
    private Button cancelBtn = null;
    private SignaturePad signaturePad = null;
    private SignatureListener listener = null;

    /**
     * @param context The current context
     * @param transactionId The id of the transaction being signed for, shown on the dialog
     * @param listener The listener which receives the signature
     * @param clientProducts The client products info
     */
    public CaptureSignatureDialog(Context context, String transactionId, SignatureListener listener,
                                  ClientProducts clientProducts) {
        super(context);
        this.listener = listener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_capture_signature);
        setCanceledOnTouchOutside(false);

        TextView transactionLabel = (TextView)findViewById(R.id.captureSignatureTransactionID);
        transactionLabel.setText("TRANSACTION ID: " + transactionId);

        signaturePad = new SignaturePad(getContext());
        ((FrameLayout)findViewById(R.id.captureSignaturePad)).addView(signaturePad);

        okBtn = (Button)findViewById(R.id.captureSignatureOKButton);
        okBtn.setOnClickListener(this);
        // OK is enabled by the first stroke on the pad
        okBtn.setEnabled(false);
        cancelBtn = (Button)findViewById(R.id.captureSignatureCancelButton);
        cancelBtn.setOnClickListener(this);
    }

    public void setSignatureListener(SignatureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View btn) {
        // The bitmap is taken before dismiss(), while the pad is still laid out, and the listener
        // is called only after this dialog has closed.
        if(btn == okBtn) {
            Bitmap signature = signaturePad.getSignature();
            dismiss();
            listener.signatureCaptureComplete(signature);
        }
        else if(btn == cancelBtn) {
            dismiss();
            listener.signatureCaptureComplete(null);
        }
    }

    /**
     * White pad that draws the finger's strokes in black.
     */
    private class SignaturePad extends View {
        private Path path = new Path();
        private Paint paint = new Paint();

        public SignaturePad(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new subpath so separate strokes are not joined. MOVE and UP extend it,
            // so a tap with no movement still adds a zero-length segment and enables OK. Other
            // actions are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    okBtn.setEnabled(true);
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so the pad keeps receiving the MOVE and UP events
            // that follow DOWN.
            return true;
        }

        /**
         * The strokes drawn on a white bitmap the size of the pad.
         */
        public Bitmap getSignature() {
            // The bitmap takes the pad's current size, so this needs a laid-out pad.
            // Bitmap.createBitmap rejects a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap is transparent, so it is filled white to match the pad's
            // background before the strokes are drawn.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
