/*
 * Tests the circuit puzzle by reaching into its CircuitView. After circuit:open, board() swaps the
 * random board for a fixed grid and touch() taps cells and breaker pins at the centres of their
 * rects. The tests follow the messages, the fault undo and the commands sent. They also check
 * evaluateBoard's verdicts on hand-made grids, and check that generated boards start solved while
 * scrambled ones start with no verdict at all.
 */
package app.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class CircuitScreenTest extends ScreenEvents {
    /**
     * Reassigned by every open(), so later helpers work on the view of the latest opening.
     */
    CircuitScreen.CircuitView view;

    /** A board of the test's own in place of the random one: phase p enters at top[p], its consumer is at bottom[p]. */
    void board(int[] top, int[] bottom, int[][] grid) {
        view.rows = grid.length;
        view.cols = grid[0].length;
        view.phaseCount = top.length;
        view.topPins = top;
        view.bottomPins = bottom;
        // Every phase starts with its breaker on; the array is sized to the phase count set just
        // above.
        view.phaseEnabled = new boolean[top.length];
        Arrays.fill(view.phaseEnabled, true);
        view.buildCells(grid);
    }

    // one phase on the middle row of 3x4: a ground above the tee, the third tile turned off the line
    static final int[][] LINE = {{0, -1, 0, 0}, {10, 14, 10, 10}, {0, 0, 0, 0}};

    /**
     * Down and up at the same point and instant, so the view gets a plain tap at the rect's
     * centre.
     */
    void touch(RectF rect) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
    }

    /**
     * Opens with the given JSON, then puts in the one-phase LINE board with the phase entering and
     * leaving at pin 1. It turns cells[1][2] to rotation 1 and recomputes the layout so the cell
     * and pin rects match this board.
     */
    void open(String json) {
        event("circuit:open", json);
        view = screen(CircuitScreen.class).view;
        board(new int[]{1}, new int[]{1}, LINE);
        view.cells[1][2].rotation = 1;
        view.computeLayout();
    }

    @Test
    public void turningTilesFeedsTheConsumerAndAFaultIsUndone() {
        // With two tries, the ground fault below costs one and sends circuitMiss, but the game
        // goes on.
        open("{\"tries\":2}");
        touch(view.getCellRect(1, 1)); // the tee turns onto the ground
        assertEquals("ЗАМЫКАНИЕ НА ЗЕМЛЮ!", view.message);
        // 900 ms later the fault message is cleared and the tee is back at rotation 0, so a faulty
        // turn is undone by itself.
        idle(900);
        assertNull(view.message);
        assertEquals(0, view.cells[1][1].rotation);
        touch(view.getPinRect(1)); // breaker off
        // While the breaker is off, turning this tile shows no message; switching the breaker on
        // again then finds the line complete.
        touch(view.getCellRect(2, 1));
        assertNull(view.message);
        touch(view.getPinRect(1)); // and on: the line is whole
        assertEquals("ПОДКЛЮЧЕНО!", view.message);
        // Waits out the success message and the close after it, so circuitDone and the hiding of
        // the screen come before the next open.
        idle(1500 + 600);
        open("{}");
        // Back on an open game is consumed by the screen and answered with circuitClose ok.
        assertTrue(back());
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent circuitOpen ok", "sendUiEvent circuitMiss ok",
                "sendUiEvent circuitDone ok", "setUiScreenVisible false", "setUiScreenVisible true", "sendUiEvent circuitOpen ok",
                "sendUiEvent circuitClose ok"), sent());
    }

    @Test
    public void timeOutMessageOutlivesAPendingUndo() {
        // One second is allowed. The tap at 300 ms causes a ground fault whose undo would come 900
        // ms later, at 1.2 s.
        open("{\"time\":1}");
        idle(300);
        touch(view.getCellRect(1, 1)); // its undo would come at 1.2 s
        idle(1200);
        // At 300 + 1200 = 1500 ms the time-out message is still shown, so the undo at 1.2 s did
        // not clear it.
        assertEquals("ВРЕМЯ ВЫШЛО!", view.message);
        idle(1000 + 600);
        // The miss is reported before the time-out, and the time-out ends the game with
        // circuitClose time, not ok.
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent circuitOpen ok", "sendUiEvent circuitMiss ok",
                "sendUiEvent circuitClose time", "setUiScreenVisible false"), sent());
    }

    @Test
    public void evaluationFindsShortCircuitsAndWrongPhases() {
        // open() only supplies a view here; each board() call replaces the board outright.
        open("{}");
        // two phases joined by a vertical run in the second column
        board(new int[]{0, 2}, new int[]{0, 2}, new int[][]{{10, 14, 10, 10}, {0, 5, 0, 0}, {10, 11, 10, 10}});
        CircuitScreen.CircuitView.Result result = view.evaluateBoard(true);
        assertTrue(result.shortCircuit);
        assertFalse(result.solved);
        // phase 1 off; phase 0 turns down to the second consumer
        board(new int[]{0, 2}, new int[]{0, 2}, new int[][]{{10, 10, 10, 12}, {0, 0, 0, 5}, {0, 0, 0, 3}});
        // With phase 1 switched off, phase 0's path ends at the other consumer. This is reported
        // as a wrong phase at column 3, row 2, and phase 1's consumer, bottomPinDead[1], is marked
        // dead.
        view.phaseEnabled[1] = false;
        result = view.evaluateBoard(true);
        assertTrue(result.wrongPhase && !result.shortCircuit && !result.groundFault);
        assertEquals(Arrays.asList(3, 2), Arrays.asList(result.errorCol, result.errorRow));
        assertTrue(view.bottomPinDead[1]);
    }

    @Test
    public void generatedBoardsAreSolvedAsLaidAndScrambledOnesAreNotYet() {
        open("{}");
        // The 60 boards cycle rows through 3..8 and columns through 4..14, with at most 3 phases
        // and never more than (rows + 1) / 2. For example, i = 7 gives 4 rows, 11 columns and
        // min(3, 5 / 2) = 2 phases.
        for (int i = 0; i < 60; i++) {
            view.rows = 3 + i % 6;
            view.cols = 4 + i % 11;
            view.phaseCount = Math.min(3, (view.rows + 1) / 2);
            view.phaseEnabled = new boolean[view.phaseCount];
            Arrays.fill(view.phaseEnabled, true);
            view.buildCells(view.generateBoard(view.phaseCount));
            CircuitScreen.CircuitView.Result laid = view.evaluateBoard(false);
            assertTrue("board " + i, laid.solved);
            // A scrambled board must be neither solved nor in any fault state, so a new puzzle
            // never starts finished or failing.
            view.scramblePuzzle();
            CircuitScreen.CircuitView.Result scrambled = view.evaluateBoard(false);
            assertFalse(scrambled.solved || scrambled.shortCircuit || scrambled.groundFault || scrambled.wrongPhase);
        }
    }
}
