package app.phone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** Custom slider and animated bar views. **/
public final class SliderWidgets {

    /** Receives a slider's value (0 to 1) while the user drags on the slider, with {@code finishedDragging} set
     * once the finger is lifted. **/
    public interface ValueListener {
        void onValueChanged(float value01, boolean finishedDragging);
    }

    /** A horizontal slider that draws a rounded track, a filled (optionally gradient) part for the
     * {@link #progress} value between 0 and 1, and an optional round thumb, during {@link #onDraw(Canvas)}. **/
    public static final class SliderView extends View {

        public final Paint paint;
        public final float horizontalPadding;
        public final int trackColor;
        public final int progressColor;
        public final int progressEndColor;
        public final int thumbColor;
        public final float trackHeight;
        public float progress;
        public ValueListener listener;
        public final RectF trackRect;

        public SliderView(Context context, float trackHeight, float horizontalPadding,
                int trackColor, int progressColor, int endColor, int thumbColor) {
            super(context);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.trackRect = new RectF();
            this.trackHeight = trackHeight;
            this.horizontalPadding = horizontalPadding;
            this.trackColor = trackColor;
            this.progressColor = progressColor;
            this.thumbColor = thumbColor;
            this.progressEndColor = endColor;
        }

        public void setListener(ValueListener listener) {
            this.listener = listener;
        }

        public void setProgress(float value) {
            this.progress = Math.max(0F, Math.min(1F, value));
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Half the padding is also the thumb radius, so a thumb at 0 or 1 stays inside the
            // view.
            final var inset = horizontalPadding / 2F;
            final var width = getWidth() - inset * 2F;
            final var centerY = getHeight() / 2F;

            paint.setShader(null);
            paint.setColor(trackColor);
            trackRect.set(inset, centerY - trackHeight / 2F, inset + width, centerY + trackHeight / 2F);
            canvas.drawRoundRect(trackRect, trackHeight / 2F, trackHeight / 2F, paint);

            // Nothing is drawn at zero progress, which avoids a zero-width rounded rectangle.
            if (progressColor != 0 && progress > 0) {
                trackRect.set(inset, centerY - trackHeight / 2F, inset + progress * width, centerY + trackHeight / 2F);
                if (progressEndColor != 0) {
                    paint.setShader(new LinearGradient(trackRect.left, 0,
                            Math.max(trackRect.left + 1F, trackRect.right), 0,
                            progressColor, progressEndColor, Shader.TileMode.CLAMP));
                } else {
                    paint.setColor(progressColor);
                }
                canvas.drawRoundRect(trackRect, trackHeight / 2F, trackHeight / 2F, paint);
                paint.setShader(null);
            }

            if (thumbColor != 0) {
                paint.setColor(thumbColor);
                canvas.drawCircle(inset + width * progress, centerY, horizontalPadding / 2F, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without a listener the slider ignores touches and stays read-only.
            if (listener == null) return false;
            final var inset = horizontalPadding / 2F;
            // Width is at least 1 to avoid dividing by zero in very narrow layouts; the value is
            // clamped to 0..1.
            final var width = Math.max(1F, getWidth() - inset * 2F);
            final var value = Math.max(0F, Math.min(1F, (event.getX() - inset) / width));
            switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the user drags
                // horizontally.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Falls through to update the value.
            case MotionEvent.ACTION_MOVE:
                setProgress(value);
                listener.onValueChanged(value, false);
                return true;

            case MotionEvent.ACTION_UP:
                setProgress(value);
                listener.onValueChanged(value, true);
                return true;

            // On cancel the last moved value stays shown, but the listener never receives
            // finishedDragging = true.
            case MotionEvent.ACTION_CANCEL:
                return true;

            default:
            }
            return false;
        }
    }

    /** A row of {@link #dotCount} rounded bars whose heights follow looping waves, each with its own
     * {@link #SPEEDS speed} and {@link #PHASES phase offset}. While attached, a looping {@link ValueAnimator}
     * drives {@link #phase} from 0 to 100 and redraws on every frame; the bars are drawn by
     * {@link #onDraw(Canvas)}. **/
    public static final class LoadingDots extends View {

        public static final float[] SPEEDS = {0.90f, 0.75f, 1.05f, 0.85f};
        public static final float[] PHASES = {0f, -0.30f, -0.55f, -0.15f};

        public final int dotCount;
        public final float dotSize;
        public final float dotSpacing;
        public final int dotColor;
        public final float dotRadius;
        public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF dotRect = new RectF();
        public boolean dimmed;
        public float phase = 0f;
        public ValueAnimator animator;
        public LoadingDots(Context context, int dotCount, float sizePx, float spacingPx, int color) {
            super(context);
            this.dotCount = dotCount;
            this.dotSize = sizePx;
            this.dotSpacing = spacingPx;
            this.dotColor = color;
            this.dotRadius = sizePx * 0.6f;
            dotPaint.setColor(color);
        }

        /**
         * While dimmed or not visible, phase is not updated, so the bars freeze at their last
         * position.
         */
        public final void onAnimationFrame(ValueAnimator animation) {
            if (dimmed || getVisibility() != VISIBLE) return;
            phase = (Float) animation.getAnimatedValue();
            invalidate();
        }

        /** Toggles the dimmed state: while dimmed, all bars are drawn at a fixed 60% of the height instead of
         * their animated height, and the view is made partly transparent. **/
        public void setDimmed(boolean dimmed) {
            this.dimmed = dimmed;
            setAlpha(dimmed ? 0.55f : 1.0f);
            invalidate();
        }

        /** Width of all bars and the gaps between them, in pixels. **/
        public int totalWidth() {
            // Example: 4 bars of 6 px with 4 px spacing give 24 + 12 = 36 px.
            return Math.round(dotCount * dotSize + (dotCount - 1) * dotSpacing);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Runs from 0 to 100 over 100 s, so phase advances 1 per second. A null interpolator
            // makes the progression linear. A new animator is created on each attach.
            animator = ValueAnimator.ofFloat(0f, 100f);
            animator.setDuration(100_000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(null);
            animator.addUpdateListener(this::onAnimationFrame);
            animator.start();
        }

        @Override
        public void onDetachedFromWindow() {
            if (animator != null) {
                // Cancelling on detach stops the infinite animator, so it does not keep
                // invalidating a view that is no longer shown.
                animator.cancel();
            }
            animator = null;
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas) {
            final var height = getHeight();
            for (var i = 0; i < dotCount; i++) {
                // t is this bar's position within its cycle, which lasts SPEEDS[i] seconds. For
                // example, bar 1 at phase 0 gives -0.30 / 0.75 = -0.4, which becomes 0.6.
                var t = (phase + PHASES[i % PHASES.length]) / SPEEDS[i % SPEEDS.length];
                t = t % 1f;
                // Java's % keeps the sign of the dividend, so negative results are shifted into
                // [0, 1).
                if (t < 0f) t += 1f;
                final float alpha;
                if (dimmed) {
                    // Fixed height while dimmed, no animation.
                    alpha = 0.6f;
                } else {
                    // Gives 0 at t = 0 and 1 at t = 0.5. The bar height then ranges from 30% to
                    // 100% of the view height.
                    final var wave = 0.5 - (0.5 * Math.cos((t * 2.0) * Math.PI));
                    alpha = (float) wave * 0.7f + 0.3f;
                }
                final var left = i * (dotSize + dotSpacing);
                // Bars grow upward from the bottom edge of the view.
                dotRect.set(left, height - (alpha * height), left + dotSize, height);
                canvas.drawRoundRect(dotRect, dotRadius, dotRadius, dotPaint);
            }
        }
    }
}
