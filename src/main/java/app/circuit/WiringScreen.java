/*
 * Runs a full-screen overlay minigame in which the player joins each coloured pin on the left to
 * the right-hand pin of the same colour before a deadline and within a limited number of misses.
 * WiringScreen owns a FrameLayout that is attached once and only shown or hidden. The inner
 * WiringView holds all game state, draws every frame itself and turns touches into moves. Commands
 * "wiring:open", carrying a JSON config, and "wiring:close" enter through handleCommand. Results
 * go back to the host as wiringOpen, wiringMiss, wiringDone and wiringClose UI events. All timers
 * share one main-looper Handler whose queue is cleared on every open and close.
 */
package app.circuit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import app.build.AppResources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

/**
 * Мини-игра «соедини провода одного цвета» — оверлей поверх основного экрана.
 */
public class WiringScreen {
    private static final String TAG = "WiringScreen";
    /**
     * Passed to setUiScreenVisibleSafe so the host can track when this overlay is on screen.
     */
    public static final int WIRING_SCREEN_ID = 256;

    private final SAMP samp;
    private final FrameLayout container;
    private final WiringView view;
    private boolean visible = false;

    public WiringScreen(SAMP samp) {
        this.samp = samp;

        // The host object serves as both the Context and the activity that receives the overlay
        // through addContentView.
        container = new FrameLayout(samp);
        container.setVisibility(View.GONE);
        // A clickable container consumes touches, so taps on empty overlay areas do not reach the
        // views underneath.
        container.setClickable(true);

        view = new WiringView(samp);
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay is added once, here, and stays in the hierarchy; setShown only toggles its
        // visibility.
        samp.addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns true whenever the overlay is visible, even when cancel() ignores the request because
     * input is locked, so back presses never pass through during result animations.
     */
    public boolean handleBack() {
        if (!visible) return false;
        view.cancel();
        return true;
    }

    /**
     * Unknown commands are ignored, and a parse error in the JSON is logged rather than thrown to
     * the caller.
     */
    public void handleCommand(String command, String json) {
        try {
            if (command.equals("wiring:open")) {
                view.open(new JSONObject(json));
            } else if (command.equals("wiring:close")) {
                view.close(false);
            }
        } catch (Exception e) {
            Log.e(TAG, command + ": " + e.getMessage());
        }
    }

    /**
     * Repeated calls with the same value return early, so the visibility callback fires only on
     * real changes; bringToFront keeps the overlay above content added after it.
     */
    private void setShown(boolean shown) {
        if (visible == shown) return;
        visible = shown;
        container.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) container.bringToFront();
        samp.setUiScreenVisibleSafe(WIRING_SCREEN_ID, shown);
    }

    @SuppressLint("ViewConstructor")
    private final class WiringView extends View {
        /**
         * Wire endpoints are stored in this 387 by 417 design space and mapped onto the board
         * rectangle when drawn, so wires follow the board if the view is resized.
         */
        private static final float DESIGN_WIDTH = 387f;
        private static final float DESIGN_HEIGHT = 417f;

        /**
         * The wire count from the config is clamped to MIN_WIRES..MAX_WIRES; the upper bound
         * equals the number of WIRE_COLORS rows, so every pin id indexes a valid colour.
         */
        private static final int MIN_WIRES = 3;
        private static final int MAX_WIRES = 7;
        private static final int DEFAULT_WIRES = 7;
        private static final int DEFAULT_TIME = 60;
        private static final int DEFAULT_TRIES = 2;

        private static final long SECOND_MS = 1000L;
        private static final long FLASH_MS = 420L;
        private static final long MISS_DELAY_MS = 900L;
        private static final long DONE_DELAY_MS = 1500L;
        private static final long FADE_MS = 600L;
        private static final long MESSAGE_FADE_IN_MS = 200L;
        private static final int LOW_TIME_SEC = 10;
        private static final int UNSELECTED_COLOR = 0xFF808080;

        /**
         * The row index is the pin id; column 0 is the light and column 1 the dark shade. Slots
         * are painted with a light-to-dark gradient, and a connected wire takes the dark shade.
         */
        private final int[][] WIRE_COLORS = {
                {0xFFFF5252, 0xFFE01E1E},
                {0xFFFFA133, 0xFFF07D00},
                {0xFFFFE23D, 0xFFE2C000},
                {0xFF45E06A, 0xFF1EA83C},
                {0xFF55C8FF, 0xFF1C8FE6},
                {0xFFC08BFF, 0xFF8A45F2},
                {0xFFF4F4F4, 0xFFC9C9C9},
        };

        /**
         * Shared by the tick loop and every delayed close or result callback;
         * removeCallbacksAndMessages(null) in open and requestClose cancels all of them together.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path wirePath = new Path();
        private final Typeface fontBold;
        private final Typeface fontRegular;

        private Bitmap frameBitmap;
        private Bitmap fieldBitmap;
        private Bitmap pinBitmap;
        private Bitmap pinEffectBitmap;
        private boolean loaded = false;

        /**
         * leftPins[row] and rightPins[row] hold the pin id shown at that row. The wires map is
         * keyed by the left pin id the wire started from.
         */
        private int wireCount = DEFAULT_WIRES;
        private int[] leftPins = new int[0];
        private int[] rightPins = new int[0];
        private final Map<Integer, Wire> wires = new HashMap<>();

        /**
         * -1 means no wire is pending; otherwise this is the left pin id whose wire is being
         * dragged or waiting for a target.
         */
        private int selectedPin = -1;
        private boolean dragging = false;
        /**
         * Starts locked so touches and the tick do nothing until open() runs; it is locked again
         * on timeout, on the final miss, on completion and at the start of a close.
         */
        private boolean inputLocked = true;
        private boolean closing = false;

        private int maxTries = DEFAULT_TRIES;
        private int misses = 0;
        private long deadline = 0L;
        private long openedAt = 0L;
        private long closeStartedAt = 0L;

        /**
         * flashStart drives the 300 ms board shake after a miss. resultAt is set only when the
         * last try is used; it drives the full-screen flash and makes close(false) ignore external
         * close commands.
         */
        private long flashStart = 0L;
        private long resultAt = 0L;
        private int missedPin = -1;
        private long missTime = 0L;

        /**
         * A messageUntil of 0 marks a message that stays up until it is replaced or the view
         * hides; otherwise it is the uptime at which the message expires.
         */
        private String message = null;
        private boolean messageError;
        private long messageAt = 0L;
        private long messageUntil = 0L;

        /**
         * Both rectangles are rebuilt by every onDraw, and onTouchEvent hit-tests against the
         * positions from the most recent frame.
         */
        private final RectF cancelRect = new RectF();
        private final RectF exitRect = new RectF();

        /**
         * The loose end of the dragged wire, kept in design coordinates like the stored wire
         * endpoints.
         */
        private float dragX;
        private float dragY;
        private boolean wireDragging = false;

        /**
         * Polls every 200 ms and stops rescheduling once input is locked or a close has begun, so
         * finishing or losing also stops the timer. On timeout it shows the message, then after
         * one second reports "time" and fades out.
         */
        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (inputLocked || closing) {
                    return;
                }
                if (remainingSeconds() <= 0) {
                    inputLocked = true;
                    cancelDrag();
                    setMessage(true, "ВРЕМЯ ВЫШЛО!", 0L);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            samp.sendUiEventSafe("wiringClose", "time");
                            requestClose(true);
                        }
                    }, SECOND_MS);
                    return;
                }
                handler.postDelayed(this, 200L);
            }
        };

        /**
         * Recomputed by updateLayout from the view size at the start of every draw and touch; unit
         * is 1% of the view height.
         */
        private float unit;
        private float frameWidth;
        private float frameHeight;
        private float frameX;
        private float frameY;
        private float boardX;
        private float boardY;
        private float boardWidth;
        private float boardHeight;

        /**
         * Both fonts fall back to the default bold typeface if loading fails.
         */
        private WiringView(Context context) {
            super(context);
            fontBold = loadFont(AppResources.FontFamily.bold);
            fontRegular = loadFont(AppResources.FontFamily.regular);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Opening again while already visible restarts the round; the handler is cleared first so
         * a pending close from the previous round cannot hide the new one.
         */
        public void open(JSONObject config) {
            loadBitmaps();
            handler.removeCallbacksAndMessages(null);

            // Example: wires 10 becomes 7 and wires 1 becomes 3; tries 0 becomes 1.
            wireCount = Math.max(MIN_WIRES, Math.min(MAX_WIRES, config.optInt("wires", DEFAULT_WIRES)));
            maxTries = Math.max(1, config.optInt("tries", DEFAULT_TRIES));
            int missed = Math.max(0, config.optInt("miss", 0));
            // Misses carried in from the config are capped at maxTries - 1, so a new round always
            // has at least one try left; with tries 2 and miss 5 the round starts at 1/2.
            misses = Math.min(maxTries - 1, missed);
            // duration * SECOND_MS is computed as a long, so large times do not overflow int; a
            // time of 0 or less becomes one second.
            int duration = Math.max(1, config.optInt("time", DEFAULT_TIME));

            wires.clear();
            selectedPin = -1;
            dragging = false;
            wireDragging = false;
            inputLocked = false;
            closing = false;
            // The two sides are shuffled independently, so a colour's left and right rows usually
            // differ.
            leftPins = shuffledIndices(wireCount);
            rightPins = shuffledIndices(wireCount);
            message = null;
            missedPin = -1;
            resultAt = 0L;
            flashStart = 0L;
            // openedAt also drives the 600 ms fade-in in onDraw.
            openedAt = SystemClock.uptimeMillis();
            deadline = openedAt + duration * SECOND_MS;

            setShown(true);
            handler.postDelayed(tickRunnable, 200L);
            invalidate();
            samp.sendUiEventSafe("wiringOpen", "ok");
        }

        /**
         * Used by the exit button and by back; ignored while input is locked, so it cannot
         * interrupt a timeout, loss or win sequence, and it always reports "ok".
         */
        public void cancel() {
            if (!isInteractive() || inputLocked) {
                return;
            }
            close(true);
        }

        /**
         * sendEvent is false for an external "wiring:close"; that path closes silently and is
         * skipped once the final miss has set resultAt, so the loss sequence runs to its end.
         */
        public void close(boolean sendEvent) {
            if (!isInteractive()) {
                return;
            }
            if (!sendEvent && resultAt != 0L) {
                return;
            }
            requestClose(true);
            if (sendEvent) {
                samp.sendUiEventSafe("wiringClose", "ok");
            }
        }

        /**
         * Clears every pending callback, including the tick, and locks input before the 600 ms
         * fade; hideView runs at the end of the fade.
         */
        private void requestClose(boolean animate) {
            handler.removeCallbacksAndMessages(null);
            inputLocked = true;
            if (!animate) {
                hideView();
                return;
            }
            closing = true;
            closeStartedAt = SystemClock.uptimeMillis();
            invalidate();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideView();
                }
            }, FADE_MS);
        }

        /**
         * Resets the fields that would otherwise keep showing a result or message the next time
         * the overlay opens.
         */
        private void hideView() {
            closing = false;
            resultAt = 0L;
            message = null;
            setShown(false);
        }

        private boolean isInteractive() {
            return visible && !closing;
        }

        /**
         * Every frame draws the dim backdrop, board, wires, pins and message inside a faded and
         * possibly shaken layer, then the HUD, bottom buttons and result flash without the shake.
         * It also decides how soon the next frame is needed.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (!visible) {
                return;
            }
            updateLayout();

            long now = SystemClock.uptimeMillis();
            // Example: 300 ms after open the fade is 0.5 and the layer alpha is 127; while closing
            // the same ramp runs backwards from closeStartedAt.
            float fade = Math.min(1f, (now - openedAt) / (float) FADE_MS);
            if (closing) {
                fade = Math.max(0f, 1f - (now - closeStartedAt) / (float) FADE_MS);
            }
            // active collects whether anything is still animating; it picks the per-vsync redraw
            // over the 200 ms poll at the end.
            boolean active = fade < 1f;

            // Drawing the whole overlay into one alpha layer fades every element together instead
            // of each one separately.
            int saveCount = canvas.saveLayerAlpha(0f, 0f, getWidth(), getHeight(), (int) (255f * fade));
            canvas.drawColor(0xC2000000);

            float shakeX = 0f;
            // Keyframe shake over 300 ms. Example: at 150 ms progress is 2.5, so index 2 and t 0.5
            // give 0.6 + (-0.4 - 0.6) * 0.5 = 0.1 unit of horizontal offset.
            if (flashStart != 0L && now - flashStart < 300L) {
                active = true;
                float[] shake = new float[]{0f, -0.7f, 0.6f, -0.4f, 0.2f, 0f};
                float progress = (now - flashStart) / 300f * (shake.length - 1);
                int index = Math.min(shake.length - 2, (int) progress);
                float t = progress - index;
                shakeX = (shake[index] + (shake[index + 1] - shake[index]) * t) * unit;
            }
            canvas.save();
            canvas.translate(shakeX, 0f);

            drawImage(canvas, frameBitmap, new RectF(frameX, frameY, frameX + frameWidth, frameY + frameHeight));

            String heading = "Соедините провода одного цвета";
            float headingSize = unit * 1.75f;
            float headingWidth = measureLabel(heading, headingSize, fontRegular, 0.04f);
            // The heading is centred over the board width, not the frame width.
            drawLabel(canvas, heading,
                    boardX + (boardWidth - headingWidth) / 2f,
                    frameY + unit * 1.6f + unit * 1.0f + headingSize * 0.35f,
                    headingSize, fontRegular, 0xFFECECEC, 0.04f);

            RectF fieldRect = new RectF(boardX, boardY, boardX + boardWidth, boardY + boardHeight);
            drawImage(canvas, fieldBitmap, fieldRect);

            // An expired timed message is cleared here, so later checks in this frame and in the
            // HUD see null.
            boolean messageVisible = message != null
                    && (messageUntil == 0L || now < messageUntil);
            if (message != null && messageUntil != 0L && now >= messageUntil) {
                message = null;
            }
            if (messageVisible) {
                // Timed messages keep frames coming so their expiry is noticed promptly; a
                // persistent message animates only during its fade-in below.
                active = active || messageUntil != 0L;
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setShader(new RadialGradient(
                        fieldRect.centerX(), fieldRect.centerY(),
                        Math.max(boardWidth, boardHeight) * 0.7f,
                        messageError ? 0x9E960E0E : 0x800A6E32,
                        messageError ? 0xB83C0404 : 0xB3032812,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(fieldRect, fillPaint);
                fillPaint.setShader(null);
            }

            // The stroke is 5 design units scaled to the current board width.
            float wireStroke = boardWidth * 5f / DESIGN_WIDTH;
            strokePaint.setStrokeWidth(wireStroke);
            boolean highlightSuccess = messageVisible && !messageError;
            // Only connected wires are drawn here; the wire being dragged is drawn separately to
            // the finger. A success message adds a wider translucent white halo under each wire.
            for (Wire wire : wires.values()) {
                if (!wire.connected) continue;
                buildWirePath(wirePath, wire.startX, wire.startY, wire.endX, wire.endY, wire.bendA, wire.bendB);
                if (highlightSuccess) {
                    strokePaint.setColor(0x73FFFFFF);
                    strokePaint.setStrokeWidth(wireStroke * 1.8f);
                    canvas.drawPath(wirePath, strokePaint);
                    strokePaint.setStrokeWidth(wireStroke);
                }
                strokePaint.setColor(wire.color);
                canvas.drawPath(wirePath, strokePaint);
            }

            // A pending wire that is not being dragged is not drawn.
            if (dragging && selectedPin >= 0 && wireDragging) {
                Wire wire = wires.get(selectedPin);
                if (wire != null) {
                    buildWirePath(wirePath, wire.startX, wire.startY, dragX, dragY, wire.bendA, wire.bendB);
                    strokePaint.setColor(wire.color);
                    canvas.drawPath(wirePath, strokePaint);
                }
            }

            // Right-side pins reuse the left-facing artwork by rotating 180 degrees about the
            // button centre. buttonLocal and slotLocal are therefore laid out as if on the left,
            // with the slot starting 3.426 units from the button's left edge.
            for (int side = 0; side < 2; side++) {
                boolean left = side == 0;
                int[] pins = left ? leftPins : rightPins;
                for (int row = 0; row < pins.length; row++) {
                    int pin = pins[row];
                    RectF buttonRect = pinBoxRect(left, row);
                    RectF slotRect = pinRect(left, row);

                    // Only the right pin that received a wrong wire flashes, for FLASH_MS after
                    // the miss.
                    boolean flashing = !left && pin == missedPin && (now - missTime) < FLASH_MS;
                    if (flashing) active = true;

                    canvas.save();
                    if (!left) {
                        canvas.rotate(180f, buttonRect.centerX(), buttonRect.centerY());
                    }
                    RectF buttonLocal = new RectF(buttonRect.left, buttonRect.top,
                            buttonRect.left + unit * 3.426f, buttonRect.bottom);
                    RectF slotLocal = new RectF(buttonRect.left + unit * 3.426f, slotRect.top,
                            buttonRect.left + unit * 3.426f + unit * 2.315f, slotRect.bottom);

                    drawImage(canvas, pinBitmap, buttonLocal);
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setShader(new LinearGradient(0f, slotLocal.top, 0f, slotLocal.bottom,
                            WIRE_COLORS[pin][0], WIRE_COLORS[pin][1], Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(slotLocal, unit * 0.185f, unit * 0.185f, fillPaint);
                    fillPaint.setShader(null);
                    drawImage(canvas, pinEffectBitmap, slotLocal);
                    if (flashing) {
                        // The white overlay fades linearly from alpha 170 to 0 over the flash.
                        float intensity = 1f - (now - missTime) / (float) FLASH_MS;
                        fillRoundRect(canvas, new RectF(buttonRect.left, buttonRect.top,
                                slotLocal.right, buttonRect.bottom),
                                unit * 0.3f, Color.argb((int) (170f * intensity), 0xFF, 0xFF, 0xFF));
                    }
                    canvas.restore();
                }
            }

            // The message popup scales from 0.7 to 1 and fades in over MESSAGE_FADE_IN_MS, centred
            // on the board.
            if (messageVisible) {
                float progress = Math.min(1f, (now - messageAt) / (float) MESSAGE_FADE_IN_MS);
                if (progress < 1f) active = true;
                float scale = 0.7f + 0.3f * progress;
                int alpha = (int) (progress * 255f);
                float cx = fieldRect.centerX();
                float cy = fieldRect.centerY();
                canvas.save();
                canvas.scale(scale, scale, cx, cy);

                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setShader(new RadialGradient(cx, cy, unit * 15f,
                        new int[]{0xD1000000, 0x8C000000, 0x00000000},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                fillPaint.setAlpha(alpha);
                canvas.drawOval(new RectF(cx - unit * 15f, cy - unit * 9.5f,
                        cx + unit * 15f, cy + unit * 9.5f), fillPaint);
                fillPaint.setShader(null);
                fillPaint.setAlpha(255);

                int iconColor = messageError ? 0xFFFF3B3B : 0xFF1CF07A;
                float iconSize = unit * 6.4f;
                float gap = unit * 1.6f;
                float textSize = unit * 1.9f;
                float totalHeight = iconSize + gap + textSize;
                float topY = cy - totalHeight / 2f;
                // The icon is drawn on a 60-step grid scaled by stroke, giving a cross for errors
                // and a check mark otherwise, with a stroke five steps wide.
                float stroke = iconSize / 60f;
                float iconX = cx - iconSize / 2f;

                Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                iconPaint.setStyle(Paint.Style.STROKE);
                iconPaint.setStrokeCap(Paint.Cap.ROUND);
                iconPaint.setStrokeJoin(Paint.Join.ROUND);
                iconPaint.setStrokeWidth(stroke * 5f);
                iconPaint.setColor(iconColor);
                iconPaint.setShadowLayer(unit * 0.7f, 0f, 0f,
                        messageError ? 0xE6FF2828 : 0xE614F078);
                iconPaint.setAlpha(alpha);
                Path iconPath = new Path();
                if (messageError) {
                    iconPath.moveTo(iconX + stroke * 14f, topY + stroke * 14f);
                    iconPath.lineTo(iconX + stroke * 46f, topY + stroke * 46f);
                    iconPath.moveTo(iconX + stroke * 46f, topY + stroke * 14f);
                    iconPath.lineTo(iconX + stroke * 14f, topY + stroke * 46f);
                } else {
                    iconPath.moveTo(iconX + stroke * 11f, topY + stroke * 32f);
                    iconPath.lineTo(iconX + stroke * 25f, topY + stroke * 46f);
                    iconPath.lineTo(iconX + stroke * 50f, topY + stroke * 13f);
                }
                canvas.drawPath(iconPath, iconPaint);

                // measureLabel leaves the bold font, size and 0.24 letter spacing on textPaint,
                // and drawText below relies on those settings.
                float labelWidth = measureLabel(message, textSize, fontBold, 0.24f);
                textPaint.setShadowLayer(unit * 1f, 0f, 0f,
                        messageError ? 0xD9FF2828 : 0xD914F078);
                textPaint.setColor(iconColor);
                textPaint.setAlpha(alpha);
                canvas.drawText(message, cx - labelWidth / 2f + textSize * 0.12f,
                        topY + iconSize + gap + textSize * 0.8f, textPaint);
                textPaint.clearShadowLayer();
                textPaint.setAlpha(255);
                canvas.restore();
            }

            // Undoes the shake translate. The HUD and buttons below stay still but remain inside
            // the faded layer.
            canvas.restore();

            float hudSize = unit * 1.85f;
            // The HUD baseline sits above the top edge of the frame.
            float baseline = frameY - unit * 1.4f - unit * 0.8f - unit * 0.4f;
            int seconds = remainingSeconds();
            if (inputLocked && message == null) {
                seconds = Math.max(0, seconds);
            }
            // Formats m:ss; for example 65 seconds gives "1:05" and 7 seconds gives "0:07".
            String timeText = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
            // Inclusive, so the timer turns red at 10 seconds and stays red at 0.
            boolean lowTime = seconds <= LOW_TIME_SEC;

            String timeLabel = "Время";
            float timeLabelW = measureLabel(timeLabel, hudSize, fontRegular, 0f);
            drawLabel(canvas, timeLabel, frameX, baseline, hudSize, fontRegular, 0xFFFAFAFA, 0f);

            float timePad = unit * 2.222f;
            float timeBoxWidth = Math.max(unit * 5.2f, measureLabel(timeText, hudSize, fontRegular, 0f) + timePad);
            RectF timeBox = new RectF(frameX + timeLabelW + unit * 0.926f,
                    baseline - hudSize * 0.78f - unit * 0.8f,
                    frameX + timeLabelW + unit * 0.926f + timeBoxWidth,
                    baseline + hudSize * 0.22f + unit * 0.8f);
            fillRoundRect(canvas, timeBox, unit * 0.926f, lowTime ? 0xFF2A0907 : 0xFF000000);
            float timeTextWidth = measureLabel(timeText, hudSize, fontRegular, 0f);
            drawLabel(canvas, timeText, timeBox.centerX() - timeTextWidth / 2f, baseline, hudSize,
                    fontRegular, lowTime ? 0xFFFF5A4D : 0xFFFAFAFA, 0f);

            // Shows misses used out of maxTries and turns red after the first miss.
            String triesText = misses + "/" + maxTries;
            String triesLabel = "попыток";
            float triesLabelW = measureLabel(triesLabel, hudSize, fontRegular, 0f);
            // The tries label is right-aligned to the frame edge, and its box is placed to its
            // left, mirroring the timer group on the left.
            float triesLabelX = frameX + frameWidth - triesLabelW;
            drawLabel(canvas, triesLabel, triesLabelX, baseline, hudSize, fontRegular, 0xFFFAFAFA, 0f);

            float triesBoxWidth = Math.max(unit * 5.2f, measureLabel(triesText, hudSize, fontRegular, 0f) + timePad);
            RectF triesBox = new RectF(triesLabelX - unit * 0.926f - triesBoxWidth,
                    timeBox.top, triesLabelX - unit * 0.926f, timeBox.bottom);
            fillRoundRect(canvas, triesBox, unit * 0.926f, misses > 0 ? 0xFF2A0907 : 0xFF000000);
            float triesTextWidth = measureLabel(triesText, hudSize, fontRegular, 0f);
            drawLabel(canvas, triesText, triesBox.centerX() - triesTextWidth / 2f, baseline, hudSize,
                    fontRegular, misses > 0 ? 0xFFFF5A4D : 0xFFFAFAFA, 0f);

            // The hint, cancel and exit controls form one row centred horizontally under the
            // frame; each button is its label width plus 5 units.
            float buttonSize = unit * 1.667f;
            float buttonY = frameY + frameHeight + unit * 3.6f;
            String hint = "Тяните провод пальцем к клемме того же цвета";
            float hintSize = buttonSize;
            float hintWidth = measureLabel(hint, hintSize, fontRegular, 0f);
            float cancelLabelW = measureLabel("Отменить", buttonSize, fontBold, 0f);
            float exitLabelW = measureLabel("Выйти", buttonSize, fontBold, 0f);
            float hintPad = unit * 1.481f;
            float cancelW = cancelLabelW + unit * 5f;
            float exitW = exitLabelW + unit * 5f;
            float totalWidth = hintWidth + hintPad * 2f + cancelW + exitW;

            float hintX = (getWidth() - totalWidth) / 2f;
            float buttonTextY = buttonY + hintSize * 0.35f;
            drawLabel(canvas, hint, hintX, buttonTextY, hintSize, fontRegular, 0xFFFAFAFA, 0f);

            float cancelX = hintX + hintWidth + hintPad;
            float buttonRadius = unit * 4.2f / 2f;
            // Stored so that onTouchEvent can hit-test the buttons where they were last drawn.
            cancelRect.set(cancelX, buttonY - buttonRadius, cancelX + cancelW, buttonY + buttonRadius);
            exitRect.set(cancelRect.right + hintPad, buttonY - buttonRadius,
                    cancelRect.right + hintPad + exitW, buttonY + buttonRadius);

            // The cancel button is shown as enabled only while a wire is pending and input is
            // open.
            boolean cancelActive = dragging && !inputLocked;
            fillRoundRect(canvas, cancelRect, buttonRadius,
                    cancelActive ? 0xFF000000 : 0x99000000);
            drawLabel(canvas, "Отменить", cancelRect.centerX() - cancelLabelW / 2f,
                    buttonTextY, buttonSize, fontBold, cancelActive ? 0xFFFFFFFF : 0x80FFFFFF, 0f);

            fillRoundRect(canvas, exitRect, buttonRadius, 0xFF000000);
            drawLabel(canvas, "Выйти", exitRect.centerX() - exitLabelW / 2f,
                    buttonTextY, buttonSize, fontBold, 0xFFFFFFFF, 0f);

            // A 700 ms flash after the final miss: alpha drops from 0.95 to 0.15 over the first
            // 18%, rises to 0.8 by 30%, then fades to 0. Example: at progress 0.09 the alpha is
            // 0.95 - 0.4 = 0.55.
            if (resultAt != 0L) {
                float progress = (now - resultAt) / 700f;
                if (progress < 1f) {
                    float alpha;
                    if (progress < 0.18f) {
                        alpha = 0.95f - progress / 0.18f * 0.8f;
                    } else if (progress < 0.3f) {
                        alpha = 0.15f + (progress - 0.18f) / 0.12f * 0.65f;
                    } else {
                        alpha = 0.8f * (1f - (progress - 0.3f) / 0.7f);
                    }
                    canvas.drawColor(Color.argb((int) (alpha * 255f), 0xDF, 0xF1, 0xFF));
                    active = true;
                }
            }

            canvas.restoreToCount(saveCount);
            // With nothing animating, the view still redraws every 200 ms while visible so the
            // countdown keeps updating.
            if (active || (dragging && wireDragging)) {
                postInvalidateOnAnimation();
            } else if (visible) {
                postInvalidateDelayed(200L);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Pin geometry is recomputed from the current size before hit-testing; the button
            // rectangles come from the last onDraw.
            updateLayout();
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN always returns true so the view receives the rest of the
                    // gesture.
                    if (exitRect.contains(x, y)) {
                        cancel();
                        return true;
                    }
                    if (cancelRect.contains(x, y)) {
                        if (!inputLocked) {
                            cancelDrag();
                        }
                        invalidate();
                        return true;
                    }
                    // Pressing a left pin starts a wire. Pressing a right pin completes a wire
                    // that is still pending, so tapping a left pin and then a right pin works as
                    // well as dragging.
                    if (!inputLocked && !closing) {
                        int pin = findPin(x, y, true);
                        if (pin >= 0) {
                            // If a wire is already pending, startWire ignores the new pin, and the
                            // pending wire's loose end jumps to this touch.
                            startWire(pin);
                            dragX = toDesignX(x);
                            dragY = toDesignY(y);
                            wireDragging = true;
                        } else {
                            pin = findPin(x, y, false);
                            if (pin >= 0) {
                                connectWire(pin);
                            }
                        }
                        invalidate();
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (dragging && selectedPin >= 0) {
                        dragX = toDesignX(x);
                        dragY = toDesignY(y);
                        wireDragging = true;
                        invalidate();
                    }
                    return true;

                // Lifting anywhere other than a right pin leaves the wire pending, drawn to its
                // last point, until a right pin is touched or cancel is pressed.
                case MotionEvent.ACTION_UP:
                    if (!inputLocked && dragging) {
                        int pin = findPin(x, y, false);
                        if (pin >= 0) {
                            connectWire(pin);
                        }
                    }
                    invalidate();
                    return true;

                default:
                    return true;
            }
        }

        /**
         * Returns the pin id at that row, not the row index, or -1. Example: the box height of
         * 3.241 units grows to the 4.353-unit row pitch, 0.556 units on each side, so neighbouring
         * rows meet without overlapping.
         */
        private int findPin(float x, float y, boolean left) {
            int[] pins = left ? leftPins : rightPins;
            for (int row = 0; row < pins.length; row++) {
                RectF hit = pinBoxRect(left, row);
                // stretch the touch area to the full row height and towards the board centre
                hit.inset(0f, -((pinSpacing() - hit.height()) / 2f));
                if (left) {
                    hit.right += unit * 2f;
                } else {
                    hit.left -= unit * 2f;
                }
                if (hit.contains(x, y)) {
                    return pins[row];
                }
            }
            return -1;
        }

        /**
         * A second press on the pending pin, or any press during a drag, is ignored. The bend
         * factors are random per wire, bendA in [0.15, 0.85) and bendB in [0.05, 0.55). A new wire
         * replaces any existing entry for the same left pin.
         */
        private void startWire(int pin) {
            if (selectedPin == pin || dragging) return;
            selectedPin = pin;
            dragging = true;
            wireDragging = false;
            Wire wire = new Wire();
            float[] point = pinPoint(true, pin);
            wire.startX = point[0];
            wire.startY = point[1];
            wire.bendA = (float) (Math.random() * 0.7 + 0.15);
            wire.bendB = (float) (Math.random() * 0.5 + 0.05);
            wire.color = UNSELECTED_COLOR;
            wire.endPin = -1;
            wires.put(pin, wire);
        }

        /**
         * A right pin already used by another wire is ignored without counting a miss. A matching
         * id connects the wire, and any other id counts as a miss.
         */
        private void connectWire(int pin) {
            if (selectedPin < 0) return;
            for (Wire wire : wires.values()) {
                if (wire.endPin == pin) return;
            }
            if (selectedPin == pin) {
                Wire wire = wires.get(selectedPin);
                if (wire == null) return;
                float[] point = pinPoint(false, pin);
                wire.endX = point[0];
                wire.endY = point[1];
                wire.connected = true;
                wire.endPin = pin;
                wire.color = WIRE_COLORS[pin][1];
                dragging = false;
                selectedPin = -1;
                wireDragging = false;
                // Finishes only when the number of correct connections reaches wireCount.
                if (countConnected() == wireCount) {
                    finishPuzzle();
                }
            } else {
                registerMiss(pin);
            }
        }

        /**
         * Drops the pending wire and starts the shake and pin flash. While tries remain, the error
         * message lasts one second. On the last try it stays, input locks, and the overlay fades
         * out after MISS_DELAY_MS, reporting only wiringMiss. Example: with maxTries 2 and one
         * earlier miss, this call raises misses to 2 and ends the round.
         */
        private void registerMiss(int pin) {
            wires.remove(selectedPin);
            dragging = false;
            selectedPin = -1;
            wireDragging = false;
            misses++;
            samp.sendUiEventSafe("wiringMiss", "ok");
            long now = SystemClock.uptimeMillis();
            missedPin = pin;
            missTime = now;
            flashStart = now;
            setMessage(true, "ОШИБКА!", misses < maxTries ? SECOND_MS : 0L);
            if (misses >= maxTries) {
                inputLocked = true;
                resultAt = now;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestClose(true);
                    }
                }, MISS_DELAY_MS);
            }
        }

        /**
         * The success message stays up for DONE_DELAY_MS before wiringDone is sent and the
         * fade-out starts.
         */
        private void finishPuzzle() {
            inputLocked = true;
            setMessage(false, "ПОДКЛЮЧЕНО!", 0L);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    samp.sendUiEventSafe("wiringDone", "ok");
                    requestClose(true);
                }
            }, DONE_DELAY_MS);
        }

        private void setMessage(boolean error, String text, long duration) {
            messageError = error;
            message = text;
            messageAt = SystemClock.uptimeMillis();
            // A duration of 0 makes the message persistent until it is replaced or hideView clears
            // it.
            messageUntil = duration > 0L ? messageAt + duration : 0L;
        }

        /**
         * Counts wires whose end pin equals the left pin id they started from; pending wires keep
         * endPin -1 and are not counted.
         */
        private int countConnected() {
            int count = 0;
            for (Map.Entry<Integer, Wire> entry : wires.entrySet()) {
                if (entry.getKey() == entry.getValue().endPin) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Has no effect unless a wire is pending.
         */
        private void cancelDrag() {
            if (selectedPin >= 0 && dragging) {
                wires.remove(selectedPin);
                dragging = false;
                selectedPin = -1;
                wireDragging = false;
            }
        }

        /**
         * Rounds up, so 1500 ms left shows 2 and 1 ms left still shows 1; once the deadline passes
         * the result is clamped to 0.
         */
        private int remainingSeconds() {
            long remaining = deadline - SystemClock.uptimeMillis();
            return (int) Math.max(0L, (long) Math.ceil(remaining / 1000.0));
        }

        /**
         * The flag is set before loading, so images that fail are not retried on later opens;
         * missing images become null and drawImage skips them.
         */
        private void loadBitmaps() {
            if (loaded) return;
            loaded = true;
            frameBitmap = loadBitmap("wiring/frame.png");
            fieldBitmap = loadBitmap("wiring/field.png");
            pinBitmap = loadBitmap("wiring/pin.png");
            pinEffectBitmap = loadBitmap("wiring/pineffect.png");
        }

        /**
         * Returns null when the asset cannot be opened; decodeStream also returns null for
         * undecodable data.
         */
        private Bitmap loadBitmap(String path) {
            try (InputStream in = UiAssets.openStream(getContext(), path)) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(TAG, "no " + path + ": " + e.getMessage());
                return null;
            }
        }

        private Typeface loadFont(int id) {
            try {
                Typeface typeface = ResourcesCompat.getFont(getContext(), id);
                if (typeface != null) {
                    return typeface;
                }
            } catch (Exception e) {
                Log.e(TAG, "font: " + e.getMessage());
            }
            return Typeface.DEFAULT_BOLD;
        }

        /**
         * Every size is a multiple of 1% of the view height, and the frame is centred. Example: a
         * 1000 px tall view gives unit 10 and a 705.56 by 486.11 px frame.
         */
        private void updateLayout() {
            float width = getWidth();
            float height = getHeight();
            unit = height / 100f;
            frameWidth = 70.556f * unit;
            frameHeight = 48.611f * unit;
            frameX = (width - frameWidth) / 2f;
            frameY = (height - frameHeight) / 2f;
            boardX = frameX + 15.093f * unit;
            boardY = frameY + 5f * unit;
            boardWidth = 35.833f * unit;
            boardHeight = 38.611f * unit;
        }

        /**
         * toScreenX, toScreenY, toDesignX and toDesignY are inverse linear maps between the 387 by
         * 417 design space and the board rectangle.
         */
        private float toScreenX(float designX) {
            return boardX + designX * boardWidth / DESIGN_WIDTH;
        }

        private float toScreenY(float designY) {
            return boardY + designY * boardHeight / DESIGN_HEIGHT;
        }

        private float toDesignX(float screenX) {
            return (screenX - boardX) * DESIGN_WIDTH / boardWidth;
        }

        private float toDesignY(float screenY) {
            return (screenY - boardY) * DESIGN_HEIGHT / boardHeight;
        }

        private float pinSpacing() {
            return unit * 4.3529997f;
        }

        /**
         * The rows are centred vertically on the board. Example: with 7 wires they span 30.471
         * units of the 38.611-unit board, so row 0 begins about 4.07 + 0.556 units below the board
         * top.
         */
        private float rowY(int index) {
            return boardY + (boardHeight - wireCount * pinSpacing()) / 2f
                    + unit * 0.556f + index * pinSpacing();
        }

        /**
         * The button-plus-slot box is 5.741 by 3.241 units, flush with the board's left or right
         * edge.
         */
        private RectF pinBoxRect(boolean left, int index) {
            float y = rowY(index);
            float x = left ? boardX : boardX + boardWidth - unit * 5.741f;
            return new RectF(x, y, x + unit * 5.741f, y + unit * 3.241f);
        }

        /**
         * The coloured slot is 2.315 by 1.389 units, 0.926 units below the row top; the right side
         * mirrors the left placement.
         */
        private RectF pinRect(boolean left, int index) {
            float y = rowY(index) + unit * 0.926f;
            float x = left ? boardX + unit * 3.426f
                    : boardX + boardWidth - unit * 3.426f - unit * 2.315f;
            return new RectF(x, y, x + unit * 2.315f, y + unit * 1.389f);
        }

        /**
         * Returns a random permutation of 0..size-1.
         */
        private int[] shuffledIndices(int size) {
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                values.add(i);
            }
            Collections.shuffle(values);
            int[] result = new int[size];
            for (int i = 0; i < size; i++) {
                result[i] = values.get(i);
            }
            return result;
        }

        /**
         * Returns 0 when the value is absent.
         */
        private int indexIn(int[] array, int value) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) return i;
            }
            return 0;
        }

        /**
         * The wire end sits 1 px inside the slot's edge facing the board centre, vertically
         * centred, and is converted to design coordinates.
         */
        private float[] pinPoint(boolean left, int pin) {
            int[] array = left ? leftPins : rightPins;
            RectF slot = pinRect(left, indexIn(array, pin));
            float x = left ? slot.right - 1f : slot.left + 1f;
            return new float[]{toDesignX(x), toDesignY(slot.centerY())};
        }

        /**
         * Builds a cubic curve whose two control points mirror each other about the midpoint.
         * direction flips the offsets for upward wires so the bow stays consistent. Example: from
         * (0,0) to (100,200) with bendA 0.5 and bendB 0.3, the offsets are 100 and 30, giving
         * control points (150,70) and (-50,130).
         */
        private void buildWirePath(Path path, float sx, float sy, float ex, float ey,
                                   float bendA, float bendB) {
            float midX = (sx + ex) / 2f;
            float midY = (sy + ey) / 2f;
            float dx = ex - sx;
            float dy = ey - sy;
            float direction = ey > sy ? 1f : -1f;

            path.reset();
            path.moveTo(toScreenX(sx), toScreenY(sy));
            float offsetX = direction * dy * bendA;
            float offsetY = direction * dx * bendB;
            path.cubicTo(
                    toScreenX(midX + offsetX), toScreenY(midY - offsetY),
                    toScreenX(midX - offsetX), toScreenY(midY + offsetY),
                    toScreenX(ex), toScreenY(ey));
        }

        /**
         * Leaves the font, size and spacing set on textPaint, which drawLabel and the popup text
         * rely on.
         */
        private float measureLabel(String text, float size, Typeface typeface, float letterSpacing) {
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(size);
            textPaint.setLetterSpacing(letterSpacing);
            return textPaint.measureText(text);
        }

        /**
         * Each label gets a small dark drop shadow, which is cleared afterwards so later
         * measurements and draws do not inherit it.
         */
        private void drawLabel(Canvas canvas, String text, float x, float baselineY, float size,
                               Typeface typeface, int color, float letterSpacing) {
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(size);
            textPaint.setLetterSpacing(letterSpacing);
            textPaint.setColor(color);
            textPaint.setShadowLayer(unit * 0.2f, 0f, unit * 0.12f, 0xE6000000);
            canvas.drawText(text, x, baselineY, textPaint);
            textPaint.clearShadowLayer();
        }

        private void fillRoundRect(Canvas canvas, RectF rect, float radius, int color) {
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            // drawImage uses the same paint, so a translucent color's alpha must not stay on it.
            fillPaint.setAlpha(255);
        }

        /**
         * Uses fillPaint, whose alpha fillRoundRect resets to opaque.
         */
        private void drawImage(Canvas canvas, Bitmap bitmap, RectF rect) {
            if (bitmap == null) return;
            canvas.drawBitmap(bitmap, null, rect, fillPaint);
        }

        /**
         * Coordinates are in design space. The colour stays grey and endPin stays -1 until the
         * wire is connected to its matching right pin.
         */
        private final class Wire {
            float startX;
            float startY;
            float endX;
            float endY;
            float bendA;
            float bendB;
            boolean connected;
            int color;
            int endPin = -1;
        }
    }
}
