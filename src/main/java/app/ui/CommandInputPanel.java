/*
 * Shows a command-entry bar over the activity, with a slash button and back and forward buttons
 * that step through past commands. The constructor inflates the layout into the activity, wires
 * the listeners and ends with reset(), so the panel starts hidden. show() and reset() work as a
 * pair: reset() stores the field's text and hides the bar and keyboard, while show() asks for the
 * keyboard, puts the stored text back and reveals the bar after a short delay. Submitted text is
 * pushed onto the history and then handed to the activity through InputListener.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import app.build.AppResources;

/**
 * CommandInputPanel - панель ввода команд с историей.
 *
 * - Поле ввода с кнопками / ↑ ↓
 * - История команд (макс. 20 записей)
 * - Сохранение текста при скрытии
 * - Вставка / в позицию курсора
 */
@SuppressWarnings("unused")  // All public API methods for external use
public class CommandInputPanel {

    public LinearLayout panelLayout = null;
    public EditText inputField = null;
    public Button slashButton = null;
    public Button nextButton = null;
    public Button prevButton = null;
    /**
     * Turns true as soon as show() runs, so during the 60 ms delay it is already true while the
     * bar is still invisible.
     */
    public boolean visible = false;
    /**
     * The delayed reveal posted by show(); kept so that reset() or a later show() can cancel it
     * before it runs.
     */
    public Runnable pendingRunnable = null;
    public String savedText = null;           // Сохраненный текст при закрытии
    public final int maxHistory = 20;
    /**
     * Newest command sits at index 0; the list never grows past maxHistory because the oldest
     * entry is dropped first.
     */
    public ArrayList<String> history = null;
    /**
     * 0 stands for a blank line; a value k shows history.get(k - 1), so larger values reach older
     * commands.
     */
    public int historyIndex = 0;
    public Activity activity = null;

    public interface InputListener
    {
        @SuppressWarnings("unused")
        public void OnInputEnd(String input);
    }
    public CommandInputPanel(Activity root)
    {
        this.activity = root;

        ConstraintLayout layout = (ConstraintLayout) root.getLayoutInflater().inflate(AppResources.Layouts.command_input, null);
        root.addContentView(layout, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panelLayout = layout.findViewById(AppResources.Ids.command_panel);
        inputField = layout.findViewById(AppResources.Ids.command_input_field);
        slashButton = layout.findViewById(AppResources.Ids.command_slash_button);
        prevButton = layout.findViewById(AppResources.Ids.command_prev_button);
        nextButton = layout.findViewById(AppResources.Ids.command_next_button);
        history = new ArrayList<String>();

        slashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputField.getText().insert(inputField.getSelectionStart(), "/");
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps toward newer entries and never below 0; landing on 0 clears the field
                // instead of showing an entry.
                historyIndex--;
                if(historyIndex <0) historyIndex = 0;
                if(historyIndex <=0) {
                    inputField.setText("");
                }
                else {
                    inputField.setText(history.get(historyIndex-1));
                    inputField.setSelection(inputField.getText().length());
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps toward older entries.
                historyIndex++;
                // Past the oldest entry the step is undone: with three entries, presses from 0
                // show indices 0, 1, 2 and then stay on 2.
                if(historyIndex-1 >= history.size()) historyIndex--;
                // Only reached with an empty history, where the index is back at 0 and the field
                // is left as it is.
                if(historyIndex<=0) return;
                inputField.setText(history.get(historyIndex-1));
                inputField.setSelection(inputField.getText().length());
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Done and Next submit; the field is cleared before submitting. Returning false
                // leaves the editor's default handling in place.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    Editable editable = inputField.getText();
                    if(editable != null) {
                        String text = editable.toString();
                        inputField.setText("");
                        addToHistory(text);
                    }
                    return false;
                }
                return false;
            }
        });

        reset();
    }

    public void reset()
    {
        historyIndex = 0;
        
        // Сохраняем текущий текст перед сбросом
        if (inputField.getEditableText() != null) {
            // Kept so show() can bring back unsent text; after a submission the field was already
            // cleared, so an empty string is stored.
            savedText = inputField.getEditableText().toString();
        }
        
        if(pendingRunnable != null)
        {
            // Cancels a reveal still waiting from show(), so a quick reset() is not undone 60 ms
            // later.
            panelLayout.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // Hides the keyboard from whichever view holds focus, not only from inputField.
        if(activity.getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        panelLayout.setVisibility(View.GONE);
        visible = false;
    }

    public boolean isShown()
    {
        return visible;
    }

    public final void addToHistory(String text)
    {
        // At 20 entries the oldest, at the end of the list, is removed before the new one goes to
        // the front.
        if(history.size() >= maxHistory)
        {
            history.remove(history.size()-1);
        }
        // The entry is stored before the listener runs; the activity must implement InputListener,
        // or the cast that follows throws ClassCastException.
        history.add(0, text);
        ((InputListener)activity).OnInputEnd(text);
    }

    public void show()
    {
        visible = true;
        panelLayout.setVisibility(View.INVISIBLE); // Панель становится видимой только через 60 мс после запроса клавиатуры
        inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        
        // Drops a reveal still pending from an earlier show(), so only one is ever waiting.
        if(pendingRunnable != null)
        {
            panelLayout.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        pendingRunnable = new Runnable() {

            public void run() {
                panelLayout.setVisibility(View.VISIBLE);
                inputField.requestFocus();
            }
        };

        panelLayout.postDelayed(pendingRunnable, 60L);
        // History browsing restarts from the blank line each time the panel is shown.
        historyIndex = 0;
        
        // Восстанавливаем сохраненный текст
        if (savedText != null) {
            inputField.setText(savedText);
            // Устанавливаем курсор в конец текста
            inputField.setSelection(inputField.getText().length());
        }
    }

    public void setBottomMargin(int margin)
    {
        // The cast requires the panel's parent to supply FrameLayout parameters; any other kind
        // throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panelLayout.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
        panelLayout.setLayoutParams(params);
    }

}
