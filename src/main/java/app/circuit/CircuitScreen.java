/*
 * Runs a timed wire-rotation puzzle as a full-screen overlay inside the host activity. A
 * "circuit:open" event carries JSON limits, from which CircuitView builds a board of non-crossing
 * phase paths, ground cells and filler tiles, then scrambles the tile rotations. Each tap rotation
 * or breaker switch calls evaluateBoard, which floods every enabled phase from its left entry and
 * reports short circuits, ground contact, wrong consumers or a solved board. A fault counts as a
 * miss and is rolled back after a delay. Running out of tries, solving or the timer expiring locks
 * input, notifies the activity and fades the overlay out. Delayed steps share one main-looper
 * Handler, which openPuzzle and animateClose clear, cancelling pending undos, ticks and closes.
 */
package app.circuit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import app.build.AppResources;
import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

/**
 * Экран мини-игры «электрощит»: игрок поворачивает плитки проводов,
 * чтобы довести каждую фазу до своего потребителя.
 */
public class CircuitScreen {
	public static final String TAG = "CircuitScreen";
	/**
	 * Passed to activity.setUiScreenVisibleSafe on every real visibility change of the overlay.
	 */
	public static final int CIRCUIT_SCREEN_ID = 512;

	/**
	 * Mirrors the container's visibility and is written only by applyVisible; canClose,
	 * hideIfVisible and onDraw all read it.
	 */
	public boolean visible = false;
	public final SAMP activity;
	public final FrameLayout container;
	public final CircuitView view;

	/**
	 * The container starts GONE and is added to the activity's content at once. Because it is
	 * clickable, it consumes touches that reach it while shown, and the view inside fills it
	 * completely.
	 */
	public CircuitScreen(SAMP activity) {
		this.activity = activity;
		this.container = new FrameLayout(activity);
		container.setVisibility(View.GONE);
		container.setClickable(true);
		view = new CircuitView(activity);
		container.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		activity.addContentView(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Кнопка «Назад»: если экран открыт, запрашивает закрытие и возвращает true. */
	public boolean hideIfVisible() {
		// Once visible, the back press counts as handled even when requestClose then ignores it,
		// which happens while input is locked or the fade-out is running.
		if (!visible) return false;
		view.requestClose();
		return true;
	}

	/** Из UI-канала: circuit:open / circuit:close. */
	public void handleUiEvent(String type, String jsonData) {
		// Malformed JSON fails in the JSONObject constructor before openPuzzle runs, so the board
		// is left untouched and the error is only logged.
		try {
			if (type.equals("circuit:open")) {
				view.openPuzzle(new JSONObject(jsonData));
			} else if (type.equals("circuit:close")) {
				// notify is false, so a close requested by the host does not send a circuitClose
				// event back.
				view.closeCircuit(false);
			}
		} catch (Exception e) {
			Log.e(TAG, type + ": " + e.getMessage());
		}
	}

	public final void applyVisible(boolean value) {
		// The early return makes repeated calls no-ops, so the activity only hears about actual
		// changes.
		if (visible == value) return;
		visible = value;
		container.setVisibility(value ? ViewGroup.VISIBLE : ViewGroup.GONE);
		// bringToFront lifts the overlay above content views that were added to the activity after
		// it.
		if (value) container.bringToFront();
		activity.setUiScreenVisibleSafe(CIRCUIT_SCREEN_ID, value);
	}

	/** Поле с плитками, автоматами фаз, лампами потребителей и таймером. */
	@SuppressLint("ViewConstructor")
	public final class CircuitView extends View {
		/**
		 * Durations below are in milliseconds of SystemClock.uptimeMillis, the clock used for
		 * every timestamp in this view.
		 */
		public static final long CELL_FLASH_MS = 250;
		/**
		 * When the rounded-up remaining seconds reach this value, onDraw paints the timer text and
		 * the time bar red.
		 */
		public static final int BLINK_THRESHOLD_SEC = 15;
		public static final float PANEL_MARGIN_UNITS = 0.6f;
		public static final int PANEL_WIDTH_UNITS = 11;
		/**
		 * Direction bit flags. A tile mask ORs them, and rotateMask relies on UP, RIGHT, DOWN,
		 * LEFT being successive bits in clockwise order.
		 */
		public static final int DIR_UP = 1;
		public static final int DIR_RIGHT = 2;
		public static final int DIR_DOWN = 4;
		public static final int DIR_LEFT = 8;
		public static final long DONE_DELAY_MS = 1500;
		public static final long LOSE_DELAY_MS = 1000;
		public static final long CLOSE_ANIM_MS = 600;
		public static final long ENTER_ANIM_MS = 400;
		public static final long MISS_DELAY_MS = 900;
		public static final long RETRY_DELAY_MS = 900;
		public static final long ROTATE_ANIM_MS = 160;

		/**
		 * Iteration order for the flood fill, tileType and buildWirePath.
		 */
		public final int[] DIRS = {DIR_UP, DIR_RIGHT, DIR_DOWN, DIR_LEFT};
		// Смещения и противоположные направления, индекс — код направления.
		public final int[] DX = {0, 0, 1, 0, 0, 0, 0, 0, -1};
		/**
		 * Rows grow downward, so DY[DIR_UP] is -1. Indices that are not direction codes stay 0.
		 */
		public final int[] DY = {0, -1, 0, 0, 1, 0, 0, 0, 0};
		/**
		 * OPPOSITE[dir] is the opening a neighbour needs so that it connects back, e.g.
		 * OPPOSITE[DIR_RIGHT] = DIR_LEFT.
		 */
		public final int[] OPPOSITE = {0, DIR_DOWN, DIR_LEFT, 0, DIR_UP, 0, 0, 0, DIR_RIGHT};
		/**
		 * Both arrays hold three entries indexed by phase, as do the stub, lamp and cable assets,
		 * which is why openPuzzle caps phaseCount at 3.
		 */
		public final String[] PHASE_LABELS = {"L1", "L2", "L3"};
		public final int[] PHASE_COLORS = {0xFFF5C531, 0xFF3FD66A, 0xFFFF4F45};
		// Базовые маски типов плиток: e — тупик, s — прямая, c — угол, t — тройник, x — крест.
		public final Map<String, Integer> tileMasks = new HashMap<>();

		{
			// Base orientations. A sprite "w_<type>_<side>_<rot>" shows this base shape turned rot
			// quarter turns clockwise.
			tileMasks.put("e", DIR_UP);
			tileMasks.put("s", DIR_UP | DIR_DOWN);
			tileMasks.put("c", DIR_UP | DIR_RIGHT);
			tileMasks.put("t", DIR_UP | DIR_RIGHT | DIR_DOWN);
			tileMasks.put("x", DIR_UP | DIR_RIGHT | DIR_DOWN | DIR_LEFT);
		}

		/**
		 * One handler carries ticks, long presses, rollbacks and closes, so
		 * removeCallbacksAndMessages(null) cancels all of them at once.
		 */
		public final Handler handler = new Handler(Looper.getMainLooper());
		public final Random random = new Random();
		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		public final Typeface primaryFont;
		public final Typeface secondaryFont;
		/**
		 * A failed load is stored as null, so a missing asset is not retried and the drawing code
		 * simply skips it.
		 */
		public final Map<String, Bitmap> bitmapCache = new HashMap<>();
		public boolean assetsLoaded = false;

		public int rows;
		public int cols;
		public int phaseCount;
		public Cell[][] cells = new Cell[0][0]; // [rows][cols]
		public int[] topPins = new int[0]; // строка входа каждой фазы слева
		public int[] bottomPins = new int[0]; // строка потребителя каждой фазы справа
		/**
		 * One flag per phase for its breaker. A disabled phase is not flooded, so its consumer
		 * cannot light.
		 */
		public boolean[] phaseEnabled = new boolean[0];

		/**
		 * Defaults only; openPuzzle overwrites time, tries and misses from the JSON.
		 */
		public int timeLimitSec = 90;
		public int maxTries = 2;
		public int misses = 0;
		/**
		 * Absolute uptime at which the round ends; getRemainingMillis and the tick compare against
		 * it.
		 */
		public long deadlineMs;

		public long startTimeMs;
		public long closeStartMs;
		public long finishTimeMs;
		public int cursorCol = 0;
		public int cursorRow = 0;

		/**
		 * Starts true, so taps do nothing before the first openPuzzle. It is set again on solve,
		 * on the final miss, on time-out and on close.
		 */
		public boolean inputLocked = true;
		/**
		 * True between a miss and its rollback, so no further rotation or toggle can stack onto a
		 * pending undo.
		 */
		public boolean busy = false;
		/**
		 * True only while the fade-out runs; onDraw uses closeStartMs for the fading alpha, and
		 * canClose refuses a second close.
		 */
		public boolean closing = false;
		public String message;
		public boolean messageIsError;
		public long messageTimeMs;
		public long shakeStartMs;
		/**
		 * Cell flashed after a fault; -1 means none.
		 */
		public int highlightCol = -1;
		public int highlightRow = -1;
		/**
		 * These arrays are sized to phaseCount by buildCells and refreshed by evaluateBoard(true).
		 * onDraw uses them to pick breaker, stub and lamp sprites.
		 */
		public boolean[] topPinLive = new boolean[0];
		public boolean[] topPinDead = new boolean[0];
		public boolean[] bottomPinLive = new boolean[0];
		public boolean[] bottomPinDead = new boolean[0];
		/**
		 * Set on every onDraw and hit-tested in onTouchEvent, so it stays empty, and unhittable,
		 * until the first frame is drawn.
		 */
		public final RectF exitButtonRect = new RectF();
		public float panelX;
		public float panelY;
		public float panelWidth;
		public float panelHeight;
		public float contentX;
		public float contentY;
		public float contentWidth;
		public float contentHeight;
		public float gridLeft;
		public float gridTop;
		/**
		 * One percent of the view height; every size in computeLayout and onDraw is a multiple of
		 * it.
		 */
		public float unit;
		public float cellSize;
		/**
		 * Cached wrapped instruction text, rebuilt by computeLayout when it is null or the content
		 * width changes.
		 */
		public StaticLayout instructionLayout;
		/**
		 * Down position; both the short tap and the long press act on it rather than on where the
		 * finger is lifted.
		 */
		public float touchDownX;
		public float touchDownY;
		public boolean longPressFired;

		public CircuitView(Context context) {
			super(context);
			// Fonts load once per view; loadFont falls back to the bold default typeface, so these
			// fields are never null.
			primaryFont = loadFont(AppResources.FontFamily.primary);
			secondaryFont = loadFont(AppResources.FontFamily.secondary);
		}

		public final Typeface loadFont(int resId) {
			try {
				Typeface typeface = ResourcesCompat.getFont(getContext(), resId);
				// ResourcesCompat.getFont can return null as well as throw, and both cases lead to
				// the fallback below.
				if (typeface != null) return typeface;
			} catch (Exception e) {
				Log.e(TAG, "font: " + e.getMessage());
			}
			return Typeface.DEFAULT_BOLD;
		}

		public final void preloadAssets() {
			// Runs once per view. It loads 17 fixed sprites, a lit and an unlit lamp per phase,
			// and 5 tile types × 4 sides × 4 rotations = 80 wire sprites, 103 in all.
			if (assetsLoaded) return;
			assetsLoaded = true;
			for (String name : new String[]{"plate", "pe", "qf_on", "qf_off", "lamp_bad",
					"stub_dead", "stub_0", "stub_1", "stub_2", "pcb_left", "pcb_right",
					"cable_in_0", "cable_in_1", "cable_in_2",
					"cable_out_0", "cable_out_1", "cable_out_2"}) {
				loadBitmap(name);
			}
			for (int i = 0; i < 3; i++) {
				loadBitmap("lamp_on_" + i);
				loadBitmap("lamp_off_" + i);
			}
			for (String tile : tileMasks.keySet()) {
				for (String side : new String[]{"dead", "0", "1", "2"}) {
					for (int rot = 0; rot < 4; rot++) {
						loadBitmap("w_" + tile + "_" + side + "_" + rot);
					}
				}
			}
		}

		public final Bitmap loadBitmap(String id) {
			if (bitmapCache.containsKey(id)) {
				// containsKey rather than a null check, so cached failures return null without
				// another attempt.
				return bitmapCache.get(id);
			}
			Bitmap bitmap = null;
			// Assets are read from "circuit/<id>.webp"; the try-with-resources closes the stream
			// whether or not decoding succeeds.
			try (InputStream stream = UiAssets.openStream(getContext(), "circuit/" + id + ".webp")) {
				bitmap = BitmapFactory.decodeStream(stream);
			} catch (Exception e) {
				Log.e(TAG, "no " + id + ": " + e.getMessage());
			}
			// Stored even when null; BitmapFactory.decodeStream also yields null for undecodable
			// data.
			bitmapCache.put(id, bitmap);
			return bitmap;
		}

		public void openPuzzle(JSONObject data) {
			preloadAssets();
			// Clears ticks, rollbacks and closes left from an earlier round before the state is
			// rebuilt.
			handler.removeCallbacksAndMessages(null);
			// Size is clamped to 3–8 rows and 4–14 columns, so "rows": 10 becomes 8 and a missing
			// value becomes 6.
			rows = Math.max(3, Math.min(8, data.optInt("rows", 6)));
			// Phases are limited to (rows + 1) / 2, then to 3. For example, 4 rows give 2, so a
			// request for 3 phases becomes 2. This also keeps phaseCount at or below rows, which
			// generateBoard needs in order to pick distinct start rows.
			int maxPhases = (rows + 1) / 2;
			phaseCount = Math.max(1, Math.min(Math.min(3, maxPhases), data.optInt("phases", 3)));
			cols = Math.max(4, Math.min(14, data.optInt("cols", 9)));
			timeLimitSec = Math.max(1, data.optInt("time", 90));
			maxTries = Math.max(1, data.optInt("tries", 2));
			// Misses already spent are capped at maxTries - 1, so the round always allows at least
			// one more miss. With tries 2 and miss 1, the next fault ends it.
			misses = Math.max(0, Math.min(maxTries - 1, data.optInt("miss", 0)));
			phaseEnabled = new boolean[phaseCount];
			for (int i = 0; i < phaseCount; i++) phaseEnabled[i] = true;
			// generateBoard also fills topPins and bottomPins. buildCells turns the grid into Cell
			// objects, and only then can scramblePuzzle rotate them.
			buildCells(generateBoard(phaseCount));
			scramblePuzzle();
			inputLocked = false;
			closing = false;
			busy = false;
			message = null;
			highlightCol = highlightRow = -1;
			shakeStartMs = 0;
			finishTimeMs = 0;
			cursorCol = 0;
			// The cursor starts on the first phase's entry cell, which generateBoard sorted to be
			// the topmost.
			cursorRow = topPins.length > 0 ? topPins[0] : 0;
			startTimeMs = SystemClock.uptimeMillis();
			// The multiplication is done in long so large time limits do not overflow int
			// milliseconds.
			deadlineMs = startTimeMs + timeLimitSec * 1000L;
			instructionLayout = null;
			applyVisible(true);
			// The first tick fires after 100 ms and then reposts itself every 100 ms until input
			// is locked or the view is closing.
			handler.postDelayed(tickRunnable, 100);
			invalidate();
			// Reported after the overlay is shown and the timer is running.
			activity.sendUiEventSafe("circuitOpen", "ok");
		}

		public final void buildCells(int[][] grid) {
			// The cell array is rebuilt from scratch, so rotation, group and animation timestamps
			// from the last round do not carry over.
			cells = new Cell[rows][cols];
			for (int r = 0; r < rows; r++) {
				for (int col = 0; col < cols; col++) {
					Cell cell = new Cell();
					int tile = grid[r][col];
					// Negative grid values mark ground cells. They get mask 0, so rotateCell
					// ignores them, while the flood fill treats them as ground.
					cell.fixed = tile < 0;
					cell.mask = cell.fixed ? 0 : tile;
					if (cell.mask != 0) {
						cell.tileName = tileType(cell.mask);
						// The assembled mask is remembered as base tile plus a rotation. For a
						// corner with mask 12 (DOWN|LEFT), findRotation returns 2, and drawing
						// adds the player's rotation to that index.
						cell.correctRotation = findRotation(cell.tileName, cell.mask);
					}
					cells[r][col] = cell;
				}
			}
			// Pin state arrays are fresh and all false until scramblePuzzle's final
			// evaluateBoard(true).
			topPinLive = new boolean[phaseCount];
			topPinDead = new boolean[phaseCount];
			bottomPinLive = new boolean[phaseCount];
			bottomPinDead = new boolean[phaseCount];
		}

		// Прокладывает непересекающиеся пути фаз слева направо, ставит заземления
		// рядом с путями и засыпает пустые клетки случайными плитками.
		public final int[][] generateBoard(int tubes) {
			// Grid values: 0 is empty, a positive value is a direction mask, and -1 later marks
			// ground.
			int[][] canvas = new int[rows][cols];

			List<Integer> allRows = new ArrayList<>();
			for (int r = 0; r < rows; r++) allRows.add(r);
			int[] startRows = new int[tubes];
			for (int t = 0; t < tubes; t++) {
				// Removing each chosen row from the list keeps the start rows distinct.
				startRows[t] = allRows.remove(randomInt(allRows.size()));
			}
			// Sorting makes phase t the t-th from the top. The column loop preserves that order,
			// so phase t ends at bottomPins[t], the consumer evaluateBoard requires for it.
			Arrays.sort(startRows);
			topPins = startRows.clone();
			for (int t = 0; t < tubes; t++) canvas[startRows[t]][0] |= DIR_LEFT;

			int[] rowNow = startRows.clone();
			for (int col = 0; col < cols; col++) {
				int[] targets = new int[tubes];
				for (int t = 0; t < tubes; t++) {
					// Строка не должна пересечь соседние фазы.
					int lo = t > 0 ? Math.max(rowNow[t - 1], targets[t - 1]) + 1 : 0;
					// lo lies above both the previous phase's old and new rows in this column, and
					// hi lies below the next phase's current row. Because rowNow[t] is always
					// within [lo, hi], vertical runs in one column never overlap and paths never
					// share a cell.
					int hi = (t < tubes - 1 ? rowNow[t + 1] : rows) - 1;
					// About a third of the time the phase keeps its row; otherwise it picks any
					// row in range, which may still be the current one.
					boolean stay = random.nextFloat() < 0.35f;
					targets[t] = stay ? rowNow[t] : lo + randomInt(hi - lo + 1);
					int from = rowNow[t];
					// Each step down sets DOWN on the upper cell and UP on the lower one, so the
					// vertical run is connected in both directions.
					while (from != targets[t]) {
						int downward = targets[t] > from ? 1 : 0;
						canvas[from][col] |= (downward != 0 ? DIR_DOWN : DIR_UP);
						from += downward != 0 ? 1 : -1;
						canvas[from][col] |= (downward != 0 ? DIR_UP : DIR_DOWN);
					}
					// The horizontal link is written into both cells. In the last column only
					// RIGHT is set, and that opening reaches the consumer.
					canvas[from][col] |= DIR_RIGHT;
					if (col < cols - 1) canvas[from][col + 1] |= DIR_LEFT;
				}
				rowNow = targets;
			}
			// The final row of each path becomes its consumer row.
			bottomPins = rowNow.clone();

			// Кандидаты на заземление: пустые клетки рядом с путём, но не вплотную к входу.
			List<int[]> candidates = new ArrayList<>();
			// Ground candidates are found before any ground is placed, so every positive neighbour
			// here is a path cell.
			for (int r = 0; r < rows; r++) {
				for (int cell = 0; cell < cols; cell++) {
					if (canvas[r][cell] != 0) continue;
					boolean touches = false;
					for (int dir : DIRS) {
						int nr = r + DY[dir], nc = cell + DX[dir];
						if (nr >= 0 && nc >= 0 && nr < rows && nc < cols
								&& canvas[nr][nc] > 0) touches = true;
					}
					boolean nearPin = false;
					// Empty first-column cells directly above or below an entry row are excluded.
					if (cell == 0) {
						for (int pin : topPins) {
							if (Math.abs(pin - r) == 1) nearPin = true;
						}
					}
					if (touches && !nearPin) candidates.add(new int[]{r, cell});
				}
			}
			// About one ground per 11 cells, at least 2. A 6×9 board gives round(4.91) = 5, and a
			// 3×4 board gives max(2, 1) = 2. There can be fewer if the candidates run out.
			int toRemove = Math.max(2, Math.round(rows * cols / 11f));
			while (toRemove-- > 0 && !candidates.isEmpty()) {
				int[] cell = candidates.remove(randomInt(candidates.size()));
				canvas[cell[0]][cell[1]] = -1;
			}

			// Filler weights: 2 of 6 straights, 3 of 6 corners, 1 of 6 tees. All are base masks,
			// since scramblePuzzle rotates them anyway.
			int[] codes = {DIR_UP | DIR_DOWN, DIR_UP | DIR_DOWN,
					DIR_UP | DIR_RIGHT, DIR_UP | DIR_RIGHT, DIR_UP | DIR_RIGHT,
					DIR_UP | DIR_RIGHT | DIR_DOWN
			};
			for (int r = 0; r < rows; r++) {
				for (int cell = 0; cell < cols; cell++) {
					// Only cells that are still 0 are filled, with 60% probability each. Ground
					// cells (-1) and path cells are untouched, and the rest stay empty.
					if (canvas[r][cell] == 0 && random.nextFloat() < 0.6f) {
						canvas[r][cell] = codes[randomInt(codes.length)];
					}
				}
			}
			return canvas;
		}

		// Поворот маски на turns × 90° по часовой.
		public final int rotateMask(int mask, int turns) {
			// Negative turns wrap too: -1 gives ((-1 % 4) + 4) % 4 = 3 clockwise steps, the same
			// as one counter-clockwise step. This lets Cell.rotation grow or shrink without bound.
			int shift = ((turns % 4) + 4) % 4;
			// Each step moves every bit up one place and wraps LEFT (8) back to UP (1). For
			// example, UP|RIGHT = 3 becomes 6 (RIGHT|DOWN), and LEFT|UP = 9 becomes (18 & 15) | 1
			// = 3.
			for (int i = 0; i < shift; i++) mask = ((mask << 1) & 0xF) | (mask >> 3);
			return mask;
		}

		public final int findRotation(String tile, int wanted) {
			int base = tileMasks.get(tile);
			// Returns the first rotation that matches. A straight (UP|DOWN) matches at both 0 and
			// 2, so 0 is chosen. If nothing matches, the result is 0.
			for (int rot = 0; rot < 4; rot++) if (rotateMask(base, rot) == wanted) return rot;
			return 0;
		}

		public final int countDirections(int mask) {
			int count = 0;
			for (int dir : DIRS) if ((mask & dir) != 0) count++;
			return count;
		}

		public final String tileType(int mask) {
			int dirCount = countDirections(mask);
			// Tile types depend only on the number of openings, except for two openings. For
			// example, 5 (UP|DOWN) has OPPOSITE[1] = 4, so it is "s", while 6 (RIGHT|DOWN) has
			// OPPOSITE[2] = 8 ≠ 4, so it is "c".
			if (dirCount == 1) return "e";
			if (dirCount == 2) {
				int a = -1, b = -1;
				for (int dir : DIRS) if ((mask & dir) != 0) { if (a < 0) a = dir; else b = dir; }
				return OPPOSITE[a] == b ? "s" : "c";
			}
			if (dirCount == 3) return "t";
			return "x";
		}

		// Случайно поворачивает плитки, пока поле не окажется без ошибок и не решённым.
		public final void scramblePuzzle() {
			// The loop draws rotations for every cell, including empty and ground ones where the
			// mask stays 0. It evaluates without touching display state and stops at the first
			// board with no fault that is not already solved, or after 400 attempts.
			int tries = 0;
			Result result;
			do {
				for (Cell[] row : cells)
					for (Cell cell : row) cell.rotation = randomInt(4);
				result = evaluateBoard(false);
			} while ((result.shortCircuit || result.groundFault || result.wrongPhase || result.solved)
					&& ++tries < 400);
			// When all attempts fail, each entry cell is turned until it no longer opens to the
			// left, at most four quarter turns. evaluateBoard skips an entry without a LEFT
			// opening, so that phase then carries no current.
			if (result.shortCircuit || result.groundFault || result.wrongPhase || result.solved) {
				for (int row : topPins) {
					Cell c = cells[row][0];
					for (int i = 0; i < 4 && (cellMask(c) & DIR_LEFT) != 0; i++) c.rotation++;
				}
			}
			// This pass fills the pin states and cell groups that onDraw reads.
			evaluateBoard(true);
		}

		/**
		 * The timestamp drives the 200 ms pop-in of the message in onDraw.
		 */
		public final void displayMessage(boolean isError, String text) {
			messageIsError = isError;
			message = text;
			messageTimeMs = SystemClock.uptimeMillis();
		}

		public final void onTap(float x, float y, int delta) {
			if (inputLocked || busy || closing) return;

			// Тап по колодке фазы переключает её автомат.
			for (int pin = 0; pin < topPins.length; pin++) {
				// Entry pins are tested before the grid. A short tap (delta > 0) toggles the
				// breaker, and a long press on a pin does nothing.
				if (getPinRect(topPins[pin]).contains(x, y)) {
					if (delta > 0) togglePhase(pin);
					return;
				}
			}

			// floor rather than an int cast, so a point just left of or above the grid maps to -1
			// and is rejected instead of landing in column or row 0.
			int col = (int) Math.floor((x - gridLeft) / cellSize);
			int row = (int) Math.floor((y - gridTop) / cellSize);
			if (col < 0 || row < 0 || col >= cols || row >= rows) return;
			Cell cell = cells[row][col];
			if (cell.fixed) {
				// Ground cells cannot turn; the tap only starts the 250 ms wobble drawn in onDraw.
				cell.flashStartMs = SystemClock.uptimeMillis();
				invalidate();
				return;
			}
			// The cursor follows any tap on a non-ground cell, including an empty one that
			// rotateCell then ignores.
			cursorCol = col;
			cursorRow = row;
			rotateCell(col, row, delta);
			invalidate();
		}

		public final void rotateCell(int col, int row, int delta) {
			// Empty and ground cells both have mask 0 and are ignored. The lock and busy checks
			// repeat onTap's checks for calls made from other paths.
			if (cells[row][col].mask == 0 || inputLocked || busy) return;
			Cell cell = cells[row][col];
			// delta is +1 for a tap (clockwise) and -1 for a long press. The rotation is applied
			// first, and only then is the board judged.
			cell.rotation += delta;
			cell.rotateStartMs = SystemClock.uptimeMillis();
			cell.rotateDir = delta;
			// On a fault the undo turns the cell back after the retry delay, with the animation
			// running in the opposite direction.
			applyResult(evaluateBoard(true), () -> {
				cell.rotation -= delta; // откат поворота
				cell.rotateStartMs = SystemClock.uptimeMillis();
				cell.rotateDir = -delta;
			});
		}

		public final void togglePhase(int phase) {
			// Unlike onTap, this method does not check closing.
			if (inputLocked || busy || phase < 0 || phase >= topPins.length) return;
			// Any toggle re-evaluates the board, so lamps and wire colours update at once.
			phaseEnabled[phase] ^= true;
			Result result = evaluateBoard(true);
			// Only switching a phase on is judged. Switching off can neither count as a miss nor
			// finish the puzzle, because a disabled phase's consumer stays dark. A miss here
			// switches the phase back off.
			if (phaseEnabled[phase]) {
				applyResult(result, () -> phaseEnabled[phase] = false);
			}
		}

		// Ошибка откатывается через undo, успех завершает игру.
		public final void applyResult(Result result, Runnable undo) {
			// One result can carry several faults; the message reports the first of short circuit,
			// ground fault and wrong phase.
			if (result.shortCircuit) {
				registerMiss("КОРОТКОЕ ЗАМЫКАНИЕ!", result.errorCol, result.errorRow, undo);
			} else if (result.groundFault) {
				registerMiss("ЗАМЫКАНИЕ НА ЗЕМЛЮ!", result.errorCol, result.errorRow, undo);
			} else if (result.wrongPhase) {
				registerMiss("НЕ ТА ФАЗА!", result.errorCol, result.errorRow, undo);
			} else if (result.solved) {
				onSolved();
			}
		}

		public final void registerMiss(String text, int col, int row, Runnable undo) {
			// busy blocks further input until the rollback below runs.
			busy = true;
			misses++;
			highlightCol = col;
			highlightRow = row;
			shakeStartMs = SystemClock.uptimeMillis();
			displayMessage(true, text);
			activity.sendUiEventSafe("circuitMiss", "ok");
			// On the last allowed miss the faulty position is not rolled back. Input stays locked,
			// the white flash starts from finishTimeMs, and the overlay fades out after 900 ms
			// without a circuitDone event.
			if (misses >= maxTries) {
				inputLocked = true;
				finishTimeMs = SystemClock.uptimeMillis();
				handler.postDelayed(() -> animateClose(true), MISS_DELAY_MS);
				return;
			}
			// After 900 ms the change is undone, the highlight and message are cleared, and the
			// board is re-evaluated so that pins and wire colours match the restored state.
			handler.postDelayed(() -> {
				undo.run();
				highlightRow = -1;
				highlightCol = -1;
				message = null;
				evaluateBoard(true);
				busy = false;
			}, RETRY_DELAY_MS);
		}

		public final void onSolved() {
			inputLocked = true;
			displayMessage(false, "ПОДКЛЮЧЕНО!");
			// circuitDone is sent only after the 1.5 s success message, immediately before the
			// fade-out starts.
			handler.postDelayed(() -> {
				activity.sendUiEventSafe("circuitDone", "ok");
				animateClose(true);
			}, DONE_DELAY_MS);
		}

		/** Итог проверки поля и первая клетка с ошибкой. */
		public final class Result {
			/**
			 * The flags are independent, and several can be set by one evaluation. errorCol and
			 * errorRow keep only the first fault, via setError.
			 */
			public boolean shortCircuit;
			public boolean groundFault;
			public boolean wrongPhase;
			public boolean solved;
			public int errorCol = -1;
			public int errorRow = -1;
		}

		// Заливает каждую включённую фазу от входа и ищет замыкания и ошибки подключения.
		public final Result evaluateBoard(boolean updateStates) {
			Result result = new Result();
			// Groups are cleared first because every evaluation, including scrambling attempts,
			// re-floods from scratch.
			for (Cell[] row : cells) for (Cell cell : row) cell.group = -1;

			for (int p = 0; p < topPins.length; p++) {
				int entryRow = topPins[p];
				Cell start = cells[entryRow][0];
				// A phase is flooded only when its breaker is on and its entry cell opens to the
				// left. Otherwise it carries no current, even if its path is connected.
				if (!phaseEnabled[p] || (cellMask(start) & DIR_LEFT) == 0) continue;
				// An entry cell already claimed means another phase's flood reached it. That is a
				// short only if the owner differs.
				if (start.group != -1) {
					if (start.group != p) {
						result.shortCircuit = true;
						setError(result, 0, entryRow);
					}
					continue;
				}
				start.group = p;
				ArrayDeque<int[]> queue = new ArrayDeque<>();
				queue.add(new int[]{0, entryRow});
				while (!queue.isEmpty()) {
					// Nodes are stored as {col, row}, while the cells array is indexed [row][col].
					int[] node = queue.poll();
					int mask = cellMask(cells[node[1]][node[0]]);
					for (int dir : DIRS) {
						if ((mask & dir) == 0) continue;
						int nc = node[0] + DX[dir], nr = node[1] + DY[dir];
						if (nc < 0 || nr < 0 || nc >= cols || nr >= rows) continue;
						Cell other = cells[nr][nc];
						// Any opening that points at a ground cell is a ground fault, whatever the
						// ground cell's own (zero) mask is. Openings toward the board edge or
						// toward a non-matching neighbour are ignored, so dangling ends are
						// allowed.
						if (other.fixed) {
							result.groundFault = true;
							setError(result, nc, nr);
						} else if ((cellMask(other) & OPPOSITE[dir]) != 0) {
							if (other.group == -1) {
								other.group = p;
								queue.add(new int[]{nc, nr});
							} else if (other.group != p) {
								result.shortCircuit = true;
								setError(result, nc, nr);
							}
						}
					}
				}
			}

			int[] pinState = new int[bottomPins.length];
			int correct = 0;
			for (int e = 0; e < bottomPins.length; e++) {
				Cell exitCell = cells[bottomPins[e]][cols - 1];
				// A consumer takes the group of the last-column cell in its row only when that
				// cell opens to the right. An unpowered exit gives owner -1, so it is neither
				// correct nor wrong.
				int owner = (cellMask(exitCell) & DIR_RIGHT) != 0 ? exitCell.group : -1;
				pinState[e] = owner;
				if (owner == e) correct++;
				else if (owner != -1) {
					result.wrongPhase = true;
					setError(result, cols - 1, bottomPins[e]);
				}
			}
			// Solved needs every consumer fed by its own phase. A disabled phase leaves its
			// consumer dark, so all breakers must be on.
			result.solved = !result.shortCircuit && !result.groundFault
					&& !result.wrongPhase && correct == bottomPins.length;
			// Scrambling passes false, so rejected random boards do not touch the pin arrays or
			// trigger a redraw.
			if (!updateStates) return result;
			for (int p = 0; p < topPins.length; p++) {
				// topPinDead drives the breaker and stub sprites; bottomPinLive picks the lit
				// lamp.
				topPinLive[p] = phaseEnabled[p] && (cellMask(cells[topPins[p]][0]) & DIR_LEFT) != 0;
				topPinDead[p] = !phaseEnabled[p];
			}
			for (int e = 0; e < bottomPins.length; e++) {
				bottomPinLive[e] = pinState[e] == e;
				// Потребитель получил чужую фазу.
				bottomPinDead[e] = pinState[e] != -1 && pinState[e] != e;
			}
			invalidate();
			return result;
		}

		// Запоминает только первую найденную ошибку.
		public final void setError(Result result, int col, int row) {
			// errorCol < 0 means nothing has been recorded yet, so later faults in the same pass
			// are kept out.
			if (result.errorCol < 0) {
				result.errorCol = col;
				result.errorRow = row;
			}
		}

		/** Текущая маска направлений клетки с учётом поворота игрока. */
		public final int cellMask(Cell cell) {
			// The assembled mask turned by the player's rotation. When rotation is a multiple of
			// 4, the cell is back in its generated orientation.
			return rotateMask(cell.mask, cell.rotation);
		}

		public final class Cell {
			public boolean fixed; // клетка заземления
			public int mask; // маска направлений в собранном положении
			public int rotation; // поворот игрока
			public String tileName = "";
			public int correctRotation; // поворот базовой плитки до mask
			public int group = -1; // номер фазы (-1 — без тока)
			/**
			 * rotateStartMs and rotateDir drive the 160 ms turn animation in onDraw; flashStartMs
			 * drives the wobble of ground cells. A value of 0 means the animation never started.
			 */
			public long rotateStartMs;
			public int rotateDir;
			public long flashStartMs;
		}

		public final boolean canClose() {
			// Closing is refused while hidden or already fading, so close events cannot stack.
			return visible && !closing;
		}

		public void closeCircuit(boolean notify) {
			if (!canClose()) return;
			// The overlay always fades; circuitClose is sent only when the player asked to close,
			// not when the host did.
			animateClose(true);
			if (notify) {
				activity.sendUiEventSafe("circuitClose", "ok");
			}
		}

		public void requestClose() {
			// After a solve, the final miss or time-out, input is locked, so the player cannot
			// close early and pre-empt the pending event and close.
			if (!canClose() || inputLocked) return;
			closeCircuit(true);
		}

		public final void animateClose(boolean fade) {
			// Removes the tick, pending rollbacks, pending long presses and delayed closes, so
			// nothing fires after the close starts.
			handler.removeCallbacksAndMessages(null);
			inputLocked = true;
			// Without fade the overlay is hidden at once.
			if (!fade) {
				resetClosing();
				return;
			}
			closing = true;
			closeStartMs = SystemClock.uptimeMillis();
			invalidate();
			// After 600 ms resetClosing hides the overlay; onDraw fades the alpha to 0 over the
			// same time.
			handler.postDelayed(this::resetClosing, CLOSE_ANIM_MS);
		}

		public final void resetClosing() {
			// The flash and message are reset so that the next openPuzzle starts clean, and
			// applyVisible(false) hides the container.
			closing = false;
			finishTimeMs = 0;
			message = null;
			applyVisible(false);
		}

		public final Runnable longPressRunnable = () -> {
			// The flag makes ACTION_UP skip the short tap, so one press never rotates both ways.
			longPressFired = true;
			onTap(touchDownX, touchDownY, -1);
		};

		public final Runnable tickRunnable = new Runnable() {
			@Override
			public void run() {
				// A locked or closing view stops the chain by not reposting. After a solve or the
				// final miss the timer text keeps counting in onDraw, but no time-out fires.
				if (inputLocked || closing) return;
				// Time-out does not count as a miss. It locks input, shows the message for 1 s,
				// then reports circuitClose with "time" and fades out.
				if (getRemainingMillis() <= 0) {
					// время вышло
					inputLocked = true;
					handler.removeCallbacksAndMessages(null); // a pending undo would wipe the message below
					displayMessage(true, "ВРЕМЯ ВЫШЛО!");
					handler.postDelayed(new Runnable() {
						@Override public void run() {
							activity.sendUiEventSafe("circuitClose", "time");
							animateClose(true);
						}
					}, LOSE_DELAY_MS);
					return;
				}
				// Reposting only while the round is live keeps a single tick chain, because
				// openPuzzle clears the handler before posting a new one.
				handler.postDelayed(this, 100);
			}
		};

		public final long getRemainingMillis() {
			// Clamped at 0, so the timer shows 00:00 and the bar empties rather than going
			// negative.
			return Math.max(0, deadlineMs - SystemClock.uptimeMillis());
		}

		public final void computeLayout() {
			// Everything scales from the view height. At height 1000 px, unit = 10 and cellSize =
			// 66. With 9 columns, contentWidth = 12 + 220 + 594 = 826 px; with 6 rows,
			// contentHeight = 16 + 26 + 396 = 438 px.
			int w = getWidth(), h = getHeight();
			unit = h / 100f;
			cellSize = unit * 6.6f;
			contentWidth = PANEL_MARGIN_UNITS * unit * 2f + PANEL_WIDTH_UNITS * unit * 2f + cols * cellSize;
			contentHeight = unit * 0.8f * 2f + unit * 2.6f + rows * cellSize;
			panelWidth = unit * 2.2f * 2f + contentWidth;
			float headerH = unit * 2.4f + unit * 0.7f;
			// Высота инструкции берётся из StaticLayout с переносами.
			if (instructionLayout == null || instructionLayout.getWidth() != (int) contentWidth) {
				// The layout is rebuilt only when its width differs from the current content
				// width, for example after a new column count or a resize.
				textPaint.setTypeface(secondaryFont);
				textPaint.setTextSize(unit * 1.3f);
				textPaint.setLetterSpacing(0f);
				textPaint.setColor(0xFF8F8F8F);
				String instruction = "Доведите каждую фазу до своего потребителя. "
						+ "Провод под током нельзя поворачивать к заземлению и к другой фазе. "
						+ "Опасный участок сначала обесточьте: выключите её автомат";
				instructionLayout = StaticLayout.Builder.obtain(instruction,
						0, instruction.length(), textPaint, (int) contentWidth)
						.setAlignment(Layout.Alignment.ALIGN_NORMAL)
						.setLineSpacing(0f, 1.2f)
						.build();
			}
			// The wrapped text height plus a gap is what pushes the grid down, so more instruction
			// lines mean a taller panel.
			float instructionH = instructionLayout.getHeight() + unit * 1.1f;
			float tasksPadding = unit * 1.3f + unit * 3.4f + unit * 1.5f;
			// The panel is centred in both directions, so panelX and panelY can be negative when
			// it is larger than the view.
			panelHeight = unit * 1.6f + headerH + instructionH + contentHeight + tasksPadding;
			panelX = (w - panelWidth) / 2f;
			panelY = (h - panelHeight) / 2f;
			contentX = panelX + unit * 2.2f;
			contentY = panelY + unit * 1.6f + headerH + instructionH;
			// The grid starts after the left margin and the 11-unit entry panel. getPinRect and
			// onDraw's terminal area use the same offsets.
			gridLeft = contentX + unit * 0.6f + unit * PANEL_WIDTH_UNITS;
			gridTop = contentY + unit * 0.8f + unit * 2.6f;
		}

		public final RectF getCellRect(int col, int row) {
			float left = gridLeft + col * cellSize;
			float top = gridTop + row * cellSize;
			return new RectF(left, top, left + cellSize, top + cellSize);
		}

		// Зона нажатия колодки фазы в левой панели.
		public final RectF getPinRect(int row) {
			// The hit area spans the whole left panel and is one cell high, centred on the entry
			// row.
			float y = gridTop + (row + 0.5f) * cellSize;
			float x = contentX + unit * 0.6f;
			return new RectF(x, y - cellSize * 0.5f, x + unit * PANEL_WIDTH_UNITS, y + cellSize * 0.5f);
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent event) {
			// Layout is recomputed before hit-testing so the grid and pin rectangles match the
			// current size and board.
			computeLayout();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					touchDownX = event.getX();
					touchDownY = event.getY();
					longPressFired = false;
					// Exit is checked on touch-down and does not wait for the finger to lift;
					// requestClose still refuses while input is locked.
					if (exitButtonRect.contains(touchDownX, touchDownY)) {
						requestClose();
						return true;
					}
					// A long press fires after the system timeout unless a lift, cancel or move
					// beyond the slop removes it first.
					handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
					handler.removeCallbacks(longPressRunnable);
					// A lift counts as a tap only within 0.4 of a cell from the down point and
					// only if the long press has not fired.
					if (!longPressFired && Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) <= cellSize * 0.4f) {
						onTap(touchDownX, touchDownY, 1);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacks(longPressRunnable);
					break;
				case MotionEvent.ACTION_MOVE:
					if (Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > cellSize * 0.4f) {
						handler.removeCallbacks(longPressRunnable);
					}
					break;
			}
			return true;
		}

		public final int randomInt(int upperExclusive) {
			// nextInt rejects a bound of 0, so an empty range yields 0 instead of throwing.
			return random.nextInt(Math.max(1, upperExclusive));
		}

		public final float measureText(String text, float size, Typeface font, float spacing) {
			textPaint.setTypeface(font);
			textPaint.setTextSize(size);
			textPaint.setLetterSpacing(spacing);
			return textPaint.measureText(text);
		}

		/**
		 * Returns the drawn width so callers can advance an x cursor across text runs.
		 */
		public final float drawText(Canvas canvas, String text, float x, float baseline, float size, Typeface font, int color, float spacing) {
			textPaint.setTypeface(font);
			textPaint.setTextSize(size);
			textPaint.setLetterSpacing(spacing);
			textPaint.setColor(color);
			canvas.drawText(text, x, baseline, textPaint);
			return textPaint.measureText(text);
		}

		public final void fillRoundRect(Canvas canvas, RectF rect, float radius, int color) {
			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}

		// Линия тока по плитке в координатах 0..100: угол скругляется кривой, иначе лучи к центру.
		public final Path buildWirePath(int mask, RectF rect) {
			// Coordinates are in a 0–100 tile space scaled to the rectangle; 50 is the centre and
			// 50 ± 50 is an edge midpoint.
			Path path = new Path();
			float scale = rect.width() / 100f;
			List<Integer> dirs = new ArrayList<>();
			for (int dir : DIRS) if ((mask & dir) != 0) dirs.add(dir);
			// A corner runs straight from edge a to 22.5 units from the centre, curves through the
			// centre to 22.5 units toward b, then runs to edge b. Every other shape draws one ray
			// per opening from its edge to the centre.
			if (dirs.size() == 2 && OPPOSITE[dirs.get(0)] != dirs.get(1)) {
				int a = dirs.get(0), b = dirs.get(1);
				path.moveTo(rect.left + (50 + DX[a] * 50) * scale, rect.top + (50 + DY[a] * 50) * scale);
				path.lineTo(rect.left + (50 + DX[a] * 22.5f) * scale, rect.top + (50 + DY[a] * 22.5f) * scale);
				path.quadTo(rect.left + 50 * scale, rect.top + 50 * scale,
						rect.left + (50 + DX[b] * 22.5f) * scale, rect.top + (50 + DY[b] * 22.5f) * scale);
				path.lineTo(rect.left + (50 + DX[b] * 50) * scale, rect.top + (50 + DY[b] * 50) * scale);
			} else {
				for (int dir : dirs) {
					path.moveTo(rect.left + (50 + DX[dir] * 50) * scale, rect.top + (50 + DY[dir] * 50) * scale);
					path.lineTo(rect.left + 50 * scale, rect.top + 50 * scale);
				}
			}
			return path;
		}

		/**
		 * Repeats the bitmap horizontally in cellSize-wide slices stretched to the full height,
		 * clipped to the requested box.
		 */
		public final void drawTiled(Canvas canvas, String id, float x, float y, float width, float height) {
			Bitmap bitmap = loadBitmap(id);
			if (bitmap == null) return;
			canvas.save();
			canvas.clipRect(x, y, x + width, y + height);
			float left = x, right = x + width, bottom = y + height;
			while (left < right) {
				canvas.drawBitmap(bitmap, null, new RectF(left, y, left + cellSize, bottom), paint);
				left += cellSize;
			}
			canvas.restore();
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Nothing is drawn until a board exists.
			if (!visible || cells.length == 0) return;
			computeLayout();
			boolean animating = false;
			long now = SystemClock.uptimeMillis();

			// On the way in, alpha rises from 0 to 1 over 400 ms from startTimeMs. While closing
			// it falls from 1 over 600 ms. Everything is drawn into one layer with that alpha.
			float enterAlpha = Math.min(1f, (now - startTimeMs) / (float) ENTER_ANIM_MS);
			float alpha = closing ? Math.max(0f, 1f - (now - closeStartMs) / (float) CLOSE_ANIM_MS) : enterAlpha;
			if (alpha < 1f) animating = true;
			int saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (alpha * 255));
			canvas.drawColor(0xC2000000);

			// Кабели под щитом; верхняя часть дорисовывается поверх панелей ниже.
			for (int p = 0; p < phaseCount; p++) {
				float topY = cableTopYOf(p);
				float bottomY = cableBottomYOf(p);
				float fromX = contentX + unit * 0.6f;
				float toX = gridLeft + cols * cellSize;
				// The whole cable is drawn first so that the board covers its lower part; its
				// upper end is repainted later over the panels.
				drawAsset(canvas, "cable_in_" + p, new RectF(fromX - unit * 10f, topY, fromX + unit * 6f, topY + unit * 13f));
				drawAsset(canvas, "cable_out_" + p, new RectF(toX + unit * 5f, bottomY, toX + unit * 21f, bottomY + unit * 13f));
			}

			RectF board = new RectF(panelX, panelY, panelX + panelWidth, panelY + panelHeight);
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, board.top, 0, board.bottom,
					new int[]{0xFF3B3C3E, 0xFF2B2C2E, 0xFF222325},
					new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
			// The board is filled with a vertical gradient, and a dark outline is then drawn over
			// the same rounded rectangle.
			canvas.drawRoundRect(board, unit * 1.2f, unit * 1.2f, paint);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(unit * 0.15f);
			paint.setColor(0xFF0E0E0F);
			canvas.drawRoundRect(board, unit * 1.2f, unit * 1.2f, paint);
			// Винты по углам щита.
			paint.setStyle(Paint.Style.FILL);
			float screw = unit * 0.55f;
			float edge = unit * 0.55f + screw;
			float[][] corners = {
					{board.left + edge, board.top + edge},
					{board.right - edge, board.top + edge},
					{board.left + edge, board.bottom - edge},
					{board.right - edge, board.bottom - edge}
			};
			for (float[] corner : corners) {
				// Each screw has an off-centre highlight gradient and a dark slot rotated 35°
				// about its centre.
				paint.setShader(new RadialGradient(corner[0] - screw * 0.3f, corner[1] - screw * 0.4f,
						screw * 1.4f, 0xFFB4B6B9, 0xFF4B4D50, Shader.TileMode.CLAMP));
				canvas.drawCircle(corner[0], corner[1], screw, paint);
				paint.setShader(null);
				paint.setColor(0x99000000);
				paint.setStrokeWidth(screw * 0.16f);
				canvas.save();
				canvas.rotate(-35f, corner[0], corner[1]);
				canvas.drawRect(corner[0] - screw * 0.7f, corner[1] - screw * 0.08f,
						corner[0] + screw * 0.7f, corner[1] + screw * 0.08f, paint);
				canvas.restore();
			}

			// Шапка: значок напряжения, таймер, полоса времени и попытки.
			long remainingMs = getRemainingMillis();
			// Seconds are rounded up. At 14 001 ms left the timer shows 00:15, which is already
			// within the red threshold.
			int remainingSec = (int) Math.ceil(remainingMs / 1000.0);
			boolean critical = remainingSec <= BLINK_THRESHOLD_SEC;
			float hy = panelY + unit * (1.6f + 1.2f);

			float headerLeft = contentX;
			String voltageText = "380 В";
			float voltageWidth = measureText(voltageText, unit * 1.35f, primaryFont, 0f);
			RectF badge = new RectF(headerLeft, hy - unit * 1.2f, headerLeft + unit * 1.3f + unit * 1.9f + unit * 0.5f + voltageWidth, hy + unit * 1.2f);
			fillRoundRect(canvas, badge, unit * 0.4f, 0xFFE0B020);
			Path bolt = new Path();
			float boltX = badge.left + unit * 0.5f, boltY = hy - unit * 0.9f, boltWidth = unit * 1.9f;
			float boltScale = boltWidth / 24f;
			bolt.moveTo(boltX + 12 * boltScale, boltY);
			bolt.lineTo(boltX + 22.5f * boltScale, hy + unit * 0.85f);
			bolt.lineTo(boltX + 1.5f * boltScale, hy + unit * 0.85f);
			bolt.close();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF171717);
			paint.setStrokeWidth(1.8f * boltScale);
			canvas.drawPath(bolt, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(boltX + 12 * boltScale, hy + unit * 0.35f, unit * 0.18f, paint);
			canvas.drawRect(boltX + 11 * boltScale, hy - unit * 0.35f, boltX + 13 * boltScale, hy + unit * 0.1f, paint);
			drawText(canvas, voltageText, badge.left + unit * 0.5f + unit * 1.9f + unit * 0.5f, hy + unit * 1.35f * 0.36f,
					unit * 1.35f, primaryFont, 0xFF171717, 0f);

			String timerText = "Осталось времени";
			float timerWidth = drawText(canvas, timerText, badge.right + unit * 1.6f, hy + unit * 1.6f * 0.36f,
					unit * 1.6f, secondaryFont, 0xFFB9B9B9, 0f);
			// Minutes and seconds of the rounded time, e.g. 90 s becomes "01:30". Locale.US keeps
			// the digits ASCII.
			String timeText = String.format(Locale.US, "%02d:%02d", remainingSec / 60, remainingSec % 60);
			float timeX = badge.right + unit * 1.6f + timerWidth + unit * 0.5f;
			drawText(canvas, timeText, timeX, hy + unit * 1.6f * 0.36f, unit * 1.6f, primaryFont,
					critical ? 0xFFFF5A4D : 0xFFF2F2F2, 0f);

			float attemptsWidth = measureText(misses + "/" + maxTries, unit * 1.6f, primaryFont, 0f)
					+ measureText(" попыток", unit * 1.6f, secondaryFont, 0f);
			// The bar fills the space between the time text and the right-aligned attempts
			// counter.
			RectF track = new RectF(timeX + unit * 5f + unit * 1.6f, hy - unit * 0.4f,
					headerLeft + contentWidth - attemptsWidth - unit * 1.6f, hy + unit * 0.4f);
			fillRoundRect(canvas, track, unit * 0.4f, 0xFF0F1011);
			// The fill is the remaining share of the limit, e.g. 45 s of 90 s gives half the
			// track.
			float fraction = timeLimitSec > 0 ? remainingMs / (timeLimitSec * 1000f) : 0f;

			if (fraction > 0f) {
				RectF fill = new RectF(track.left, track.top, track.left + track.width() * fraction, track.bottom);
				paint.setShader(new LinearGradient(track.left, 0, track.right, 0,
						critical ? 0xFFC8201C : 0xFFFF9000,
						critical ? 0xFFFF5A4D : 0xFFFFC04D,
						Shader.TileMode.CLAMP));
				canvas.drawRoundRect(fill, unit * 0.4f, unit * 0.4f, paint);
				paint.setShader(null);
			}

			float attemptsX = headerLeft + contentWidth - attemptsWidth;
			attemptsX += drawText(canvas, misses + "/" + maxTries, attemptsX, hy + unit * 1.6f * 0.36f,
					unit * 1.6f, primaryFont, misses > 0 ? 0xFFFF5A4D : 0xFFF2F2F2, 0f);
			drawText(canvas, " попыток", attemptsX, hy + unit * 1.6f * 0.36f,
					unit * 1.6f, secondaryFont, 0xFFB9B9B9, 0f);

			canvas.save();
			canvas.translate(contentX, panelY + unit * 1.6f + unit * (1.6f + 1.5f));
			// The StaticLayout draws with the shared textPaint, which other calls have since
			// reconfigured, so its style is restored first.
			textPaint.setTypeface(secondaryFont);
			textPaint.setTextSize(unit * 1.3f);
			textPaint.setLetterSpacing(0f);
			textPaint.setColor(0xFF8F8F8F);
			instructionLayout.draw(canvas);
			canvas.restore();

			// Тряска поля после ошибки.
			long shakeStart = shakeStartMs;
			float shakeOffset = 0f;
			// For 300 ms the grid panel sways through the keyframes, interpolated linearly. At 150
			// ms, position = 2.5, index 2, and the offset is (0.6 + (−0.4 − 0.6) × 0.5) × unit =
			// 0.1 unit. Capping index at length − 2 keeps index + 1 in range.
			if (shakeStart != 0 && now - shakeStart < 300) {
				float[] frames = {0f, -0.7f, 0.6f, -0.4f, 0.2f, 0f};
				float position = (now - shakeStart) / 300f * (frames.length - 1);
				int index = Math.min(frames.length - 2, (int) position);
				shakeOffset = (frames[index] + (frames[index + 1] - frames[index]) * (position - index)) * unit;
				animating = true;
			}
			canvas.save();
			canvas.translate(shakeOffset, 0f);

			RectF panel = new RectF(contentX, contentY, contentX + contentWidth, contentY + contentHeight);
			fillRoundRect(canvas, panel, unit * 0.8f, 0xFF3A3C3E);
			// Фоновая плата выровнена по сетке клеток.
			canvas.save();
			canvas.clipRect(panel);
			Bitmap frame = loadBitmap("plate");
			if (frame != null) {
				// The first tile starts a whole number of cells before gridLeft and gridTop, so
				// tile edges line up with the cell boundaries.
				float firstX = gridLeft - (float) Math.ceil((gridLeft - panel.left) / cellSize) * cellSize;
				float firstY = gridTop - (float) Math.ceil((gridTop - panel.top) / cellSize) * cellSize;
				for (float tileY = firstY; tileY < panel.bottom; tileY += cellSize) {
					for (float tileX = firstX; tileX < panel.right; tileX += cellSize) {
						canvas.drawBitmap(frame, null, new RectF(tileX, tileY, tileX + cellSize, tileY + cellSize), paint);
					}
				}
			}
			canvas.restore();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(unit * 0.15f);
			paint.setColor(0xFF0B0B0C);
			canvas.drawRoundRect(panel, unit * 0.8f, unit * 0.8f, paint);
			paint.setStyle(Paint.Style.FILL);

			float portTop = gridTop;
			float terminalLeft = contentX + unit * 0.6f;
			float right0 = gridLeft + cols * cellSize;
			for (int side = 0; side < 2; side++) {
				float x0 = side == 0 ? terminalLeft : right0;
				float x1 = x0 + unit * PANEL_WIDTH_UNITS;
				float bottom = portTop + rows * cellSize;
				RectF rect = new RectF(x0, portTop, x1, bottom);
				fillRoundRect(canvas, rect, unit * 0.4f, 0xFF0D4A26);
				Bitmap port = loadBitmap(side == 0 ? "pcb_left" : "pcb_right");
				if (port != null) {
					canvas.save();
					canvas.clipRect(rect);
					// The circuit-board image is scaled to the panel width with its aspect ratio
					// kept, then clipped to the panel.
					float h = rect.width() * port.getHeight() / port.getWidth();
					canvas.drawBitmap(port, null, new RectF(rect.left, rect.top, rect.right, rect.top + h), paint);
					canvas.restore();
				}
				String portLabel = side == 0 ? "ФАЗЫ" : "ПОТРЕБИТЕЛИ";
				float labelSize = unit * 1.25f;
				float labelWidth = measureText(portLabel, labelSize, primaryFont, 0.12f);
				float labelX = side == 0 ? x0 + unit * 0.4f : x1 - unit * 0.4f - labelWidth;
				drawText(canvas, portLabel, labelX, portTop - unit * 2.6f + labelSize * 1.2f, labelSize, primaryFont, 0xFFA3A3A3, 0.12f);
			}

			Paint wiring = new Paint(Paint.ANTI_ALIAS_FLAG);
			wiring.setStyle(Paint.Style.STROKE);
			wiring.setStrokeCap(Paint.Cap.ROUND);
			for (int r = 0; r < rows; r++) {
				for (int cell = 0; cell < cols; cell++) {
					Cell current = cells[r][cell];
					RectF rect = getCellRect(cell, r);
					{
						if (current.fixed) {
							float flash = 0f;
							long flashStart = current.flashStartMs;
							if (flashStart != 0 && now - flashStart < CELL_FLASH_MS) {
								// A ground cell wobbles horizontally through one sine period of
								// ±0.06 cell over 250 ms after a tap.
								flash = (float) Math.sin((now - flashStart) / (float) CELL_FLASH_MS * Math.PI * 2) * 0.06f * cellSize;
								animating = true;
							}
							drawAsset(canvas, "pe", new RectF(rect.left + flash, rect.top, rect.right + flash, rect.bottom));
						} else if (current.mask != 0) {
							// The sprite index is the generated orientation plus the player's
							// turns, wrapped into 0–3 even when rotation is negative.
							int rot = ((current.correctRotation + current.rotation) % 4 + 4) % 4;
							// "dead" or the owning phase number selects the sprite colour, so the
							// colours follow the last evaluateBoard pass.
							String name = "w_" + current.tileName + "_" + (current.group == -1 ? "dead" : String.valueOf(current.group)) + "_" + rot;
							float angle = 0f;
							long rotStart = current.rotateStartMs;
							if (rotStart != 0 && now - rotStart < ROTATE_ANIM_MS) {
								// Плитка доворачивается из предыдущего положения.
								float t = 1f - (now - rotStart) / (float) ROTATE_ANIM_MS;
								// The expression reduces to t² × ∓90°, easing from a quarter turn
								// back to 0. A clockwise tap starts at −90°; at 80 ms, t = 0.5 and
								// the angle is −22.5°. The sprite is already at its new rotation.
								angle = (1f - (1f - t * t)) * (current.rotateDir > 0 ? -90f : 90f);
								animating = true;
							}
							canvas.save();
							if (angle != 0f) canvas.rotate(angle, rect.centerX(), rect.centerY());
							drawAsset(canvas, name, rect);
							// Бегущий пунктир по проводу под током.
							if (current.group != -1) {
								canvas.save();
								// The dash path uses the base tile mask, so the canvas is turned
								// by the same quarter turns as the sprite.
								canvas.rotate(rot * 90f, rect.centerX(), rect.centerY());
								wiring.setStrokeWidth(rect.width() * 3.5f / 100f);
								wiring.setColor(0xE6FFFFFF);
								float u = rect.width() / 100f;
								// The dash runs 2 units on and 18 off, and its phase shifts one
								// 20-unit period every 700 ms, so live wires animate continuously.
								wiring.setPathEffect(new DashPathEffect(
										new float[]{2 * u, 18 * u}, -((now % 700) / 700f) * 20 * u));
								canvas.drawPath(buildWirePath(tileMasks.get(current.tileName), rect), wiring);
								canvas.restore();
								animating = true;
							}
							canvas.restore();
						}
					}
				}
			}

			// The cursor outline is inset by half its stroke so it stays inside the cell.
			if (cursorRow < rows && cursorCol < cols) {
				RectF rect = getCellRect(cursorCol, cursorRow);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(unit * 0.18f);
				paint.setColor(0xBFFFFFFF);
				rect.inset(unit * 0.09f, unit * 0.09f);
				canvas.drawRoundRect(rect, unit * 0.30f, unit * 0.30f, paint);
				paint.setStyle(Paint.Style.FILL);
			}

			// Входы фаз: колодка, метка фазы и автомат.
			for (int p = 0; p < phaseCount; p++) {
				float y = gridTop + (topPins[p] + 0.5f) * cellSize;
				float stubHeight = cellSize * 0.32f;
				String stubId;
				// The breaker and the entry stub both reflect the breaker state, not whether
				// current actually flows.
				if (topPinDead[p]) stubId = "stub_dead";
				else stubId = "stub_" + p;
				drawTiled(canvas, stubId, terminalLeft + unit * PANEL_WIDTH_UNITS + unit * 0.6f - unit * 5.6f, y - stubHeight / 2f, unit * 5.6f, stubHeight);
				float labelLeft = terminalLeft + unit * 0.4f;
				float labelSize = unit * 1.15f;
				float labelWidth = measureText(PHASE_LABELS[p], labelSize, primaryFont, 0f) + unit * 1.0f;
				RectF label = new RectF(labelLeft, y - labelSize * 0.75f, labelLeft + labelWidth, y + labelSize * 0.75f);
				fillRoundRect(canvas, label, unit * 0.25f, PHASE_COLORS[p]);
				drawText(canvas, PHASE_LABELS[p], label.left + unit * 0.5f, y + labelSize * 0.36f, labelSize, primaryFont, 0xFF161616, 0f);
				RectF breaker = new RectF(label.right + unit * 0.4f, y - cellSize * 0.45f, label.right + unit * 0.4f + cellSize * 0.45f, y + cellSize * 0.45f);
				drawAsset(canvas, topPinDead[p] ? "qf_off" : "qf_on", breaker);
			}

			// Потребители: колодка, лампа с подсветкой и метка фазы.
			for (int e = 0; e < phaseCount; e++) {
				float y = gridTop + (bottomPins[e] + 0.5f) * cellSize;
				float stubHeight = cellSize * 0.32f;
				// A consumer stub is coloured only when its own phase reaches it.
				String stubId = bottomPinLive[e] ? "stub_" + e : "stub_dead";
				drawTiled(canvas, stubId, right0 - unit * 0.6f, y - stubHeight / 2f, unit * 7.6f, stubHeight);
				float slotSize = cellSize * 0.62f;
				float labelSize = unit * 1.0f;
				float labelWidth = measureText(PHASE_LABELS[e], labelSize, primaryFont, 0f) + unit * 1.0f;
				float slotWidth = Math.max(slotSize, labelWidth);
				float slotCenterX = right0 + unit * PANEL_WIDTH_UNITS - unit * 0.4f - slotWidth / 2f;
				float lampTop = y - (unit * 0.25f + slotSize + labelSize * 1.3f) / 2f;
				String state;
				// A wrong phase takes precedence and shows the bad lamp with a white glow; a
				// correct feed shows the phase's lamp with a translucent glow in its colour.
				if (bottomPinDead[e]) state = "lamp_bad";
				else if (bottomPinLive[e]) state = "lamp_on_" + e;
				else state = "lamp_off_" + e;
				if (bottomPinLive[e] || bottomPinDead[e]) {
					paint.setShader(new RadialGradient(slotCenterX, lampTop + slotSize / 2f, slotSize * 0.95f,
							bottomPinDead[e] ? 0x99FFFFFF : (0x99000000 | (PHASE_COLORS[e] & 0xFFFFFF)), 0, Shader.TileMode.CLAMP));
					canvas.drawCircle(slotCenterX, lampTop + slotSize / 2f, slotSize * 0.95f, paint);
					paint.setShader(null);
				}
				drawAsset(canvas, state, new RectF(slotCenterX - slotSize / 2f, lampTop, slotCenterX + slotSize / 2f, lampTop + slotSize));
				float labelY = lampTop + slotSize + unit * 0.25f;
				RectF label = new RectF(slotCenterX - labelWidth / 2f, labelY, slotCenterX + labelWidth / 2f, labelY + labelSize * 1.3f);
				fillRoundRect(canvas, label, unit * 0.25f, PHASE_COLORS[e]);
				drawText(canvas, PHASE_LABELS[e], label.left + unit * 0.5f, label.centerY() + labelSize * 0.36f, labelSize, primaryFont, 0xFF161616, 0f);
			}

			// Верхняя часть кабелей поверх панелей.
			for (int p = 0; p < phaseCount; p++) {
				float topY = cableTopYOf(p);
				float bottomY = cableBottomYOf(p);
				Bitmap input = loadBitmap("cable_in_" + p);
				Bitmap out = loadBitmap("cable_out_" + p);
				if (input != null) {
					canvas.save();
					// Only the top 35% of the cable box, 13 × 0.35 = 4.55 units, is repainted over
					// the panels.
					canvas.clipRect(terminalLeft - unit * 10f, topY, terminalLeft + unit * 6f, topY + unit * 13f * 0.35f);
					canvas.drawBitmap(input, null, new RectF(terminalLeft - unit * 10f, topY, terminalLeft + unit * 6f, topY + unit * 13f), paint);
					canvas.restore();
				}
				if (out != null) {
					canvas.save();
					canvas.clipRect(right0 + unit * 5f, bottomY, right0 + unit * 21f, bottomY + unit * 13f * 0.35f);
					canvas.drawBitmap(out, null, new RectF(right0 + unit * 5f, bottomY, right0 + unit * 21f, bottomY + unit * 13f), paint);
					canvas.restore();
				}
			}

			// Мигающая вспышка на клетке с ошибкой.
			if (highlightCol >= 0 && highlightRow >= 0 && highlightRow < rows && highlightCol < cols) {
				RectF highlight = getCellRect(highlightCol, highlightRow);
				// The fault highlight alternates between full and reduced alpha every 150 ms until
				// a rollback clears it.
				boolean even = (now / 150) % 2 == 0;
				float highlightRadius = highlight.width() * 1.1f;
				paint.setShader(new RadialGradient(highlight.centerX(), highlight.centerY(), highlightRadius,
						new int[]{0xF2FFFFFF, 0x8CBEE1FF, 0x0096C8FF},
						new float[]{0f, 0.35f, 0.7f}, Shader.TileMode.CLAMP));
				paint.setAlpha(even ? 255 : 170);
				canvas.drawCircle(highlight.centerX(), highlight.centerY(), highlightRadius, paint);
				paint.setShader(null);
				paint.setAlpha(255);
				animating = true;
			}

			if (message != null) {
				float cx = panel.centerX(), cy = panel.centerY();
				// Over 200 ms the message scales from 0.7 to 1 and fades in.
				float enter = Math.min(1f, (now - messageTimeMs) / 200f);
				if (enter < 1f) animating = true;
				float scale = 0.7f + 0.3f * enter;
				canvas.save();
				canvas.scale(scale, scale, cx, cy);
				paint.setShader(new RadialGradient(cx, cy, unit * 23f,
						new int[]{0xDB000000, 0x99000000, 0x00000000},
						new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
				paint.setAlpha((int) (enter * 255));
				canvas.drawOval(new RectF(cx - unit * 23f, cy - unit * 11f, cx + unit * 23f, cy + unit * 11f), paint);
				paint.setShader(null);
				paint.setAlpha(255);
				int color = messageIsError ? 0xFFFF3B3B : 0xFF1CF07A;
				float iconSize = unit * 7f;
				float stroke = unit * 1.6f;
				float gap = unit * 2.3f;
				float startY = cy - (iconSize + stroke + gap) / 2f;
				// The icon is drawn on a 60-step grid within iconSize: a cross for errors, a tick
				// for success.
				float iconStep = iconSize / 60f;
				float iconLeft = cx - iconSize / 2f;
				Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
				icon.setStyle(Paint.Style.STROKE);
				icon.setStrokeCap(Paint.Cap.ROUND);
				icon.setStrokeJoin(Paint.Join.ROUND);
				icon.setStrokeWidth(iconStep * 5f);
				icon.setColor(color);
				icon.setShadowLayer(unit * 0.7f, 0, 0, messageIsError ? 0xE6FF2828 : 0xE614F078);
				icon.setAlpha((int) (enter * 255));
				Path mark = new Path();
				if (messageIsError) {
					// крестик
					mark.moveTo(iconLeft + 14 * iconStep, startY + 14 * iconStep);
					mark.lineTo(iconLeft + 46 * iconStep, startY + 46 * iconStep);
					mark.moveTo(iconLeft + 46 * iconStep, startY + 14 * iconStep);
					mark.lineTo(iconLeft + 14 * iconStep, startY + 46 * iconStep);
				} else {
					mark.moveTo(iconLeft + 11 * iconStep, startY + 32 * iconStep);
					mark.lineTo(iconLeft + 25 * iconStep, startY + 46 * iconStep);
					mark.lineTo(iconLeft + 50 * iconStep, startY + 13 * iconStep);
				}
				canvas.drawPath(mark, icon);

				float textWidth = measureText(message, gap, primaryFont, 0.24f);
				textPaint.setColor(color);
				textPaint.setShadowLayer(unit * 1.0f, 0, 0, messageIsError ? 0xD9FF2828 : 0xD914F078);
				textPaint.setAlpha((int) (enter * 255));
				// The text is centred with the measured width; the small shift offsets the letter
				// spacing added after the last glyph.
				canvas.drawText(message, cx - textWidth / 2f + gap * 0.12f, startY + iconSize + stroke + gap * 0.8f, textPaint);
				textPaint.clearShadowLayer();
				textPaint.setAlpha(255);
				canvas.restore();
			}

			// Pops the shake translation, so the hints and exit button below stay still.
			canvas.restore();

			// Подсказки по управлению и кнопка выхода.
			float buttonsUnit = unit * 1.4f;
			float buttonsY = contentY + contentHeight + unit * 1.3f + unit * 1.7f;
			String[] actions = {
					"Нажатие", " повернуть  ",
					"Удержание", " в обратную сторону  ",
					"Автомат", " отключить фазу"
			};

			float actionsWidth = 0f;
			for (int i = 0; i < actions.length; i++) {
				actionsWidth += measureText(actions[i], buttonsUnit, i % 2 == 0 ? primaryFont : secondaryFont, 0) + (i % 2 == 0 ? unit * 1.4f : 0f);
			}

			float exitWidth = measureText("Выйти", buttonsUnit, primaryFont, 0);
			// The hint row and exit button are centred together under the board.
			float startX = panelX + (panelWidth - actionsWidth - unit * 2.0f - (exitWidth + unit * 3.0f)) / 2f;
			float cursorX = startX;

			for (int i = 0; i < actions.length; i++) {
				if (i % 2 == 0) {
					float labelWidth = measureText(actions[i], buttonsUnit, primaryFont, 0);
					RectF label = new RectF(cursorX, buttonsY - buttonsUnit * 0.95f, cursorX + labelWidth + unit * 1.4f, buttonsY + buttonsUnit * 0.55f);
					fillRoundRect(canvas, label, unit * 0.5f, 0x1AFFFFFF);
					drawText(canvas, actions[i], cursorX + unit * 0.7f, buttonsY, buttonsUnit, primaryFont, 0xFFECECEC, 0f);
					cursorX += labelWidth + unit * 1.4f;
				} else {
					cursorX += drawText(canvas, actions[i], cursorX, buttonsY, buttonsUnit, secondaryFont, 0xFFA9A9A9, 0f);
				}
			}

			float exitX = cursorX + unit * 2.0f;
			// Storing the rectangle here keeps the exit hit area in step with the position it is
			// drawn at.
			exitButtonRect.set(exitX, buttonsY - buttonsUnit * 1.3f, exitX + (exitWidth + unit * 3.0f), buttonsY + buttonsUnit * 0.90f);
			fillRoundRect(canvas, exitButtonRect, unit * 0.6f, 0xFF000000);
			drawText(canvas, "Выйти", exitButtonRect.left + unit * 1.5f, buttonsY, buttonsUnit, primaryFont, 0xFFFFFFFF, 0f);

			// Вспышка на весь экран после последнего промаха.
			if (finishTimeMs != 0) {
				// finishTimeMs is set only by the final miss. For 700 ms the screen flashes white:
				// alpha drops from 0.95 to 0.15, rises to 0.8 and fades to 0. At t = 0.09 the
				// alpha is 0.95 − 0.5 × 0.8 = 0.55.
				float t = (now - finishTimeMs) / 700f;
				if (t < 1f) {
					float blink;
					if (t < 0.18f) blink = 0.95f + (t / 0.18f) * (0.15f - 0.95f);
					else if (t < 0.3f) blink = 0.15f + ((t - 0.18f) / 0.12f) * (0.8f - 0.15f);
					else blink = 0.8f * (1f - (t - 0.3f) / 0.7f);
					canvas.drawColor(Color.argb((int) (blink * 255), 238, 246, 255));
					animating = true;
				}
			}
			canvas.restoreToCount(saved);

			// While anything animates the view redraws every frame; otherwise it redraws every 100
			// ms so the timer keeps counting.
			if (animating) postInvalidateOnAnimation();
			else if (visible) postInvalidateDelayed(100);
		}

		private float cableTopYOf(int phase) {
			// The cable art starts two units above the centre line of the entry row.
			return gridTop + (topPins[phase] + 0.5f) * cellSize - unit * 2f;
		}

		private float cableBottomYOf(int phase) {
			return gridTop + (bottomPins[phase] + 0.5f) * cellSize - unit * 2f;
		}

		public final void drawAsset(Canvas canvas, String id, RectF rect) {
			// Missing assets are skipped silently, matching the nulls cached by loadBitmap.
			Bitmap bitmap = loadBitmap(id);
			if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, paint);
		}

	}
}
