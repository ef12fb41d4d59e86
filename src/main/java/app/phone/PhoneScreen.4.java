package app.phone;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

// Phone screen: tab dispatch, keypad, blacklist page, confirmation dialogs and the handling of
// the screen's state. Members used here but declared in other parts of the class:
//   public static int colorHueFor(String s)
//   public static String formatWithSpaces(long l)
//   public static String getAvatarText(String s)
//   public static String twoDigits(int value)
//   public static String cleanText(String text)
//   public final View createOptionGroup(String[][] options, String title, boolean[] states, Consumer<String> consumer)
//   public final void enqueueEvent(String event)
//   public final boolean isPlaying()
//   public final void setMode(String mode)
//   public final void deleteChannel(JSONArray array)
//   public final View makeButton(String label, Runnable runnable)
//   public final void addRow(LinearLayout layout, View view)
//   public final void hideKeyboard()
//   public final void togglePlayback()
//   public final void addCallButtons(LinearLayout layout)
//   public final void sendServiceCommand(int commandId)
//   public final void openBlacklistAdd()
//   public final Holder buildListPage()
//   public final void focusInput(View view)
//   public final Holder buildPanel()
//   public final void confirmRemove(JSONArray array, View view)
//   public final void setFilter(String filter)
//   public final Holder buildMusicPanel()
//   public final Holder buildMessagesPanel()
//   public final void openChat(int threadId, String label)
//   public final void enableSpeaker()
//   public final void fillCallsList(LinearLayout layout)
//   public final JSONArray findContactById(int id)
//   public final void refreshScreen()
//   public final void refreshCallBanner()
//   public final void refreshNotice()
//   public final LinearLayout newRow()
//   public final View createCallButton(boolean enabled, float size)
//   public final View createLoadingLabel()
//   public final View createTile(String title, String subtitle, String icon)
//   public final void appendDigit(String digit, View view)
//   public final LinearLayout createInfoCard(View icon, CharSequence title, int titleColor, CharSequence detail, int detailColor, View action)
//   public final void onDialClick(View view)
//   public final TextView createTextButton(String label, View.OnClickListener listener)
//   public final void deleteDigit(View view)
public class PhoneScreen {

    public static final int PADDING_DP = 16;

    public static final long SHORT_DELAY_MS = 3500L;

    public static final int ITEM_MARGIN_DP = 20;

    public static final int HOURS_PER_DAY = 24;

    public static final float BUTTON_SIZE_DP = 34f;

    public static final float BUTTON_SIZE_DP2 = 70f;

    public static final Object[][] CALL_BUTTONS;

    public static final String[] TAB_NAMES;

    public static final Map<Integer, String[]> COMMAND_MAP;

    public TextView dialText;

    public FrameLayout inputPanel;

    public ViewFactory ui;

    public int callerCount;
    public int balance;
    public int pendingCount;
    public int unreadTotal;
    public int counter;

    public SliderWidgets.LoadingDots callDialog;

    public final Handler handler = new Handler( Looper.getMainLooper() );

    public boolean visible = false;

    public final Map<Integer, ChatThread> threads = new HashMap<>();
    public final Set<Integer> markedIds = new HashSet<>();
    public final List<Object[]> pendingEvents = new ArrayList<>();

    public int badgeCount = 0;
    /**
     * 0 means no call; the code treats any nonzero value as a call in progress.
     */
    public int callState = 0;
    public int callIndex = 0;
    public String callerName = "";
    public long startTime = 0L;

    public String currentTab = null;
    public String mode = "";
    public String activeSection = "keys";
    public String cacheKey = "c";
    public String searchText = "";
    public JSONArray contacts = null;
    public JSONArray blacklist = null;
    public JSONArray messages = null;
    public int refreshSeconds = 60;
    public int activeChatId = 0;
    public int pendingChatId = 0;
    /**
     * -1 means no contact selected.
     */
    public int selectedId = -1;
    /**
     * A non-null value means a confirmation dialog is showing.
     */
    public PendingAction activeCall = null;
    /**
     * The gps path acts as a stack; goBack pops from its end.
     */
    public final List<String> gpsIds = new ArrayList<>();
    public final Map<String, String> fieldValues = new HashMap<>();
    /**
     * -1 means no message recipient chosen yet.
     */
    public int selectedIndex = -1;

    public final SAMP context;

    public final FrameLayout root;

    public static final class PendingAction {
        public String title;
        public String subtitle;
        public Runnable action;
        public boolean enabled;

        public PendingAction() {}
    }

    public static final class ChatThread {
        public int unreadCount;
        public int flags;
        public long lastTime;
        public final List<Object[]> messages = new ArrayList<>();
        public final int id;
        public String label;

        public ChatThread( int id, String label ) {
            this.id = id;
            // A null label is stored as "", so readers never see null.
            this.label = ( label == null ) ? "" : label;
        }
    }

    public static final class Holder {
        public View header;
        public View bodyView;
        public View footer;
        public int columns;
        public String title = "";

        public Holder() {}
    }

    public static final class BorderStyles {
        public static void applyBorder( View target, ViewFactory ui, float scale, float typeScale ) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape( GradientDrawable.OVAL );
            ring.setColor( -12724596 );
            ring.setStroke( ui.strokeWidth( typeScale ), -15591907 );
            target.setBackground( ring );
        }
    }

    public final void confirmCommand( int id ) {
        String[] entry = COMMAND_MAP.get( id );
        if ( entry == null ) return;
        // counter holds the id of the service already called, set from "s" in readCounters.
        // Picking that same service offers a cancel dialog instead of a second request. Ids
        // missing from COMMAND_MAP do nothing.
        if ( counter == id ) {
            showDialog( "Отменить вызов " + entry[2] + "?", "Отменить вызов",
                    () -> cancelCall( id ), true );
        } else {
            showDialog( entry[0], entry[1], () -> sendServiceCommand( id ), false );
        }
    }

    public final FrameLayout createTabButton( String name, int color, float outer, float radius, float iconSize, int count, boolean active ) {
        FrameLayout box = new FrameLayout( context );

        FrameLayout btn = new FrameLayout( context );
        btn.setBackground(
                ui.createBackgroundBuilder( radius ).fill( color )
                        .gradientOverlay( 160f, new int[]{ 1560281087, 16777215 }, new float[]{ 0f, 0.46f } )
                        .stroke( 620756991, ui.scaleFloat( 0.1f ) )
        );
        btn.addView( ui.createIcon( name, -1, iconSize ),
                ViewFactory.frameParams( ui.toPixelSize( iconSize ), ui.toPixelSize( iconSize ), Gravity.CENTER ) );
        box.addView( btn,
                ViewFactory.frameParams( ui.toPixelSize( outer ), ui.toPixelSize( outer ), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ) );

        // room for the badge around the button
        int badge = active ? ui.toPixelSize( 0.55f ) : 0;
        box.setLayoutParams( new LinearLayout.LayoutParams(
                ui.toPixelSize( outer ) + badge * 2,
                ui.toPixelSize( outer ) + badge
        ) );

        if ( count > 0 && active ) {
            // Counts above 99 are capped at "99+". A zero count or an inactive button shows no
            // badge.
            String text = count > 99 ? "99+" : String.valueOf( count );
            TextView dot = ui.createText( text, 1.15f, -1, ui.fontMedium );
            dot.setGravity( Gravity.CENTER );
            dot.setMinWidth( ui.toPixelSize( 2.2f ) );
            dot.setPadding( ui.toPixelSize( 0.55f ), 0, ui.toPixelSize( 0.55f ), 0 );
            dot.setBackground( ui.createStrokedDrawable( -50384, -435417066, 0.22f, 1.1f ) );
            box.addView( dot, ViewFactory.frameParams( -2, ui.toPixelSize( 2.2f ), Gravity.TOP | Gravity.END ) );
        }
        return box;
    }

    public final void onPendingConfirmed( PendingAction action, View ignored ) {
        // The pending action must be cleared before it runs. If the action opens another dialog
        // through showDialog, clearing afterwards would wipe that new dialog.
        activeCall = null;
        refreshNotice();
        Runnable run = action.action;
        if ( run != null ) run.run();
    }

    // Elapsed call time as mm:ss.
    public final String formatCallDuration() {
        long now = System.currentTimeMillis();
        long start = this.startTime;
        // A start of zero or less counts from now and gives 0 seconds. Math.max keeps the result
        // from going negative if the start lies in the future. A start 125000 ms ago gives 125 s,
        // shown as minutes 2 and seconds 5.
        long seconds = Math.max( 0L, ( now - ( start <= 0L ? System.currentTimeMillis() : start ) ) / 1000L );
        return twoDigits( (int) ( seconds / 60L ) ) + ":" + twoDigits( (int) ( seconds % 60L ) );
    }

    public final Holder buildTab() {
        if ( "calls".equals( currentTab ) ) return buildPhoneTab();
        if ( "contacts".equals( currentTab ) ) return buildListPage();
        if ( "gps".equals( currentTab ) ) return buildPanel();
        if ( "music".equals( currentTab ) ) return buildMusicPanel();
        // A null or unknown tab falls through to the messages panel.
        return buildMessagesPanel();
    }

    public final FrameLayout makeIconCircle( String name, int tone, float outer ) {
        FrameLayout box = new FrameLayout( context );

        // Tone 1 and tone 2 have their own colours; any other tone uses the third pair.
        int fill = tone == 1 ? 704602457 : ( tone == 2 ? 788500480 : 452984831 );

        int iconColor = tone == 1 ? -30080 : ( tone == 2 ? -19647 : -726047 );

        box.setBackground( ui.createSolidDrawable( fill ) );
        box.addView( ui.createIcon( name, iconColor, 2.1f ), ViewFactory.frameParams( ui.toPixelSize( 2.1f ), ui.toPixelSize( 2.1f ), Gravity.CENTER ) );
        box.setLayoutParams( new LinearLayout.LayoutParams( ui.toPixelSize( outer ), ui.toPixelSize( outer ) ) );
        return box;
    }

    public final void onCancelAction( View ignored ) {
        activeCall = null;
        refreshNotice();
    }

    /**
     * Contact arrays are read by position: 0 for the call event, 1 for the name and 2 for the chat
     * thread id. An unknown selectedId does nothing.
     */
    public final void onContactAction( String action ) {
        JSONArray contact = findContactById( selectedId );
        if ( contact == null ) return;
        if ( "call".equals( action ) ) {
            enqueueEvent( "ccall " + contact.optInt( 0 ) );
        } else if ( "sms".equals( action ) ) {
            // Messages are requested first if they were never loaded.
            if ( messages == null ) enqueueEvent( "sms" );
            openChat( contact.optInt( 2 ), "" );
        } else if ( "ren".equals( action ) ) {
            fieldValues.put( "ren", cleanText( contact.optString( 1 ) ) );
            setMode( "ren" );
        } else if ( "del".equals( action ) ) {
            showDialog( "Удалить " + cleanText( contact.optString( 1 ) ) + " из контактов?",
                    "Удалить", () -> deleteChannel( contact ), true );
        }
    }

    /**
     * Only keys present overwrite a counter. Absent keys keep the previous value rather than
     * resetting to 0.
     */
    public final void readCounters( JSONObject json ) {
        if ( json.has( "n" ) ) callerCount = json.optInt( "n", 0 );
        if ( json.has( "b" ) ) balance = json.optInt( "b", 0 );
        if ( json.has( "sim" ) ) pendingCount = json.optInt( "sim", 0 );
        if ( json.has( "u" ) ) unreadTotal = json.optInt( "u", 0 );
        if ( json.has( "s" ) ) counter = json.optInt( "s", 0 );
    }

    public void refreshIfVisible() {
        // togglePlayback is called only while playing, so this can stop playback but never start
        // it.
        if ( isPlaying() ) togglePlayback();
    }

    public final void showDialog( String text, String action, Runnable onConfirm, boolean danger ) {
        PendingAction pa = new PendingAction();
        // Only one pending action exists at a time. A new dialog replaces any earlier one, and
        // enabled carries the danger flag.
        activeCall = pa;
        pa.title = text;
        pa.subtitle = action;
        pa.action = onConfirm;
        pa.enabled = danger;
        hideKeyboard();
        refreshNotice();
    }

    public boolean isActive() { return visible; }

    public boolean onBackPressed() {
        if ( !visible ) return false;
        // During a call with no dialog open, back calls enableSpeaker instead of navigating. The
        // method returns false only when the screen is hidden, so the caller handles back itself
        // then.
        if ( callState != 0 && activeCall == null ) enableSpeaker();
        else goBack();
        return true;
    }

    public final void updateDialDisplay() {
        if ( dialText == null ) return;
        // This requires a "dial" entry in fieldValues. Only an empty string shows the placeholder.
        String dial = fieldValues.get( "dial" );
        if ( dial.isEmpty() ) {
            dialText.setText( "Номер телефона" );
            dialText.setTypeface( ui.fontBold );
            dialText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ui.scaleFloat( 1.7f ) );
            dialText.setTextColor( -1795888159 );
            dialText.setLetterSpacing( 0f );
        } else {
            // Non-digits are stripped, so "555-12 3" shows as "555123". A value with no digits at
            // all shows as blank text in the large style.
            dialText.setText( dial.replaceAll( "\\D", "" ) );
            dialText.setTypeface( ui.fontLight );
            dialText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ui.scaleFloat( 3.5f ) );
            dialText.setTextColor( -726047 );
            dialText.setLetterSpacing( 0.03f );
        }
    }

    public final void focusModeInput() {
        // Each mode maps to the input tagged "in:" + key. "num" uses the "gnum" field. In "new",
        // the message text is focused once a recipient is chosen (selectedIndex >= 0), otherwise
        // the "to" field. Any other mode hides the keyboard.
        String key = "add".equals( mode ) || "ren".equals( mode ) || "bladd".equals( mode ) ? mode : null;
        if ( "num".equals( mode ) ) key = "gnum";
        if ( "new".equals( mode ) ) key = ( selectedIndex >= 0 ) ? "text" : "to";
        if ( key == null ) { hideKeyboard(); return; }
        View view = inputPanel.findViewWithTag( "in:" + key );
        if ( !( view instanceof EditText ) ) return;
        // Focus is posted to the main handler 120 ms later rather than requested directly.
        handler.postDelayed( () -> focusInput( view ), 120L );
    }

    public final View buildHeader() {
        FrameLayout header = new FrameLayout( context );
        header.setBackground( ui.createRoundedDrawable( -16777216, 2.0f ) );

        View mic = new View( context );
        mic.setBackground( ui.createBackgroundBuilder( 0f ).oval()
                .fill( -16447475 )
                .radialHighlight( 60f, 60f, 32f, 30f, -11834481, 1f ) );
        FrameLayout.LayoutParams micLp = ViewFactory.frameParams(
                ui.toPixelSize( 1.1f ), ui.toPixelSize( 1.1f ), Gravity.END | Gravity.CENTER_VERTICAL );
        micLp.rightMargin = ui.toPixelSize( 1.1f );
        header.addView( mic, micLp );

        callDialog = new SliderWidgets.LoadingDots( context, 3,
                ui.scaleFloat( 0.24f ), ui.scaleFloat( 0.22f ), -19647 );
        FrameLayout.LayoutParams dotsLp = ViewFactory.frameParams(
                callDialog.totalWidth(), ui.toPixelSize( 1.2f ), Gravity.START | Gravity.CENTER_VERTICAL );
        dotsLp.leftMargin = ui.toPixelSize( 1.1f );
        header.addView( callDialog, dotsLp );
        // INVISIBLE rather than GONE keeps the dots' space in the header when nothing plays.
        callDialog.setVisibility( isPlaying() ? View.VISIBLE : View.INVISIBLE );

        return header;
    }

    public final void onSelectRow( JSONArray row, View v ) {
        // Element 0 of the row becomes the recipient. Clearing the search text here makes
        // focusModeInput pick the "text" field next.
        selectedIndex = row.optInt( 0 );
        searchText = "";
        refreshScreen();
    }

    public final void applyState( JSONObject json ) {
        int previous = callState;
        callState = json.optInt( "s", 0 );
        callerName = json.optString( "f", "" );
        callIndex = json.optInt( "n", 0 );
        // The server reports elapsed seconds in "t", so the start is back-dated from now. With t =
        // 90, startTime is now minus 90000 ms and the duration reads 1 minute 30 seconds. A
        // missing "t" makes the call start now.
        startTime = System.currentTimeMillis() - json.optLong( "t", 0L ) * 1000L;
        // The keyboard is hidden only on the change from no call (0) to a call, not on every
        // update.
        if ( callState != 0 && previous == 0 ) hideKeyboard();
        if ( visible ) refreshCallBanner();
    }

    public final Holder buildContactsTab() {
        Holder page = new Holder();
        page.title = "Чёрный список";
        page.header = makeButton( "plus", () -> openBlacklistAdd() );
        // A null blacklist means not yet loaded. An empty array shows the empty tile. Null entries
        // are skipped.
        if ( blacklist == null ) {
            page.bodyView = createLoadingLabel();
        } else if ( blacklist.length() == 0 ) {
            page.bodyView = createTile( "ban", "Чёрный список пуст",
                    "Кто в нём, не дозвонится вам и не напишет SMS" );
        } else {
            LinearLayout column = newRow();
            for ( int i = 0; i < blacklist.length(); i++ ) {
                JSONArray entry = blacklist.optJSONArray( i );
                if ( entry == null ) continue;
                TextView remove = createTextButton( "Убрать", v -> confirmRemove( entry, v ) );
                addRow( column, createInfoCard( makeAvatar( entry.optString( 1 ), false, 4.3f ), cleanText( entry.optString( 1 ) ), -726047,
                        "аккаунт № " + entry.optInt( 2 ),
                        -1795888159, remove ) );
            }
            page.bodyView = column;
        }
        return page;
    }

    public final FrameLayout makeAvatar( String name, boolean active, float size ) {

        // Font steps are 4.4 at size 13 or more, 3.4 from 9, 1.1 at 3 or less, and 1.5 otherwise.
        // The blacklist size of 4.3 gets 1.5.
        float fontSize = size >= 13f ? 4.4f : ( size >= 9f ? 3.4f : ( size <= 3f ? 1.1f : 1.5f ) );

        FrameLayout box = new FrameLayout( context );

        int hue = colorHueFor( name );
        View circle = new View( context );
        circle.setBackground(
                ui.createBackgroundBuilder( 0f ).oval().gradient( 160f,
                                ViewFactory.hsvToColor( hue, 0.62f, 0.6f ),
                                ViewFactory.hsvToColor( hue, 0.52f, 0.36f ) )
                        .stroke( 704643071, ui.scaleFloat( size >= 9f ? 0.15f : 0.1f ) ) );
        box.addView( circle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );

        TextView letter = ui.createText( getAvatarText( name ).toUpperCase( Locale.ROOT ), fontSize, -1, ui.fontMedium );
        letter.setShadowLayer( ui.scaleFloat( 0.2f ), 0, ui.scaleFloat( 0.1f ), 1291845632 );
        box.addView( letter, ViewFactory.frameParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

        if ( active ) {
            float ring = size >= 9f ? 1.9f : ( size <= 3f ? 0.9f : 1.2f );
            float wall = size >= 9f ? 0.35f : ( size <= 3f ? 0.2f : 0.25f );
            View halo = new View( context );
            BorderStyles.applyBorder( halo, ui, ring, wall );
            FrameLayout.LayoutParams hp = ViewFactory.frameParams(
                    ui.toPixelSize( ring + wall * 2f ), ui.toPixelSize( ring + wall * 2f ),
                    Gravity.BOTTOM | Gravity.END );
            // For size 4.3, ring is 1.2, wall 0.25, the halo is 1.7 and shift is -0.3. Negative
            // margins push the halo past the box edge, which is why child clipping is turned off
            // below.
            float shift = ( size >= 9f ? 0.4f : -0.05f ) - wall;
            hp.rightMargin = ui.toPixelSize( shift );
            hp.bottomMargin = ui.toPixelSize( shift );
            box.addView( halo, hp );
            box.setClipChildren( false );
        }

        box.setLayoutParams( new LinearLayout.LayoutParams( ui.toPixelSize( size ), ui.toPixelSize( size ) ) );
        return box;
    }

    public final void buildKeypad( LinearLayout column ) {

        // dialText is assigned before updateDialDisplay, which does nothing while dialText is
        // null.
        dialText = ui.createText( "", 3.5f, -726047, ui.fontLight );
        dialText.setGravity( Gravity.CENTER );
        dialText.setLetterSpacing( 0.03f );
        ViewFactory.withTabularNumbers( dialText );

        dialText.setMinHeight( ui.toPixelSize( 5.6f ) );
        updateDialDisplay();
        column.addView( dialText, ViewFactory.linearParams( -1, ui.toPixelSize( 5.6f ) ) );

        TextView hint = ui.createText( "Счёт " + formatWithSpaces( balance ) + " $ · звонок 1 $", 1.22f, -1795888159, ui.fontRegular );
        hint.setGravity( Gravity.CENTER );
        hint.setTag( "cost" );
        column.addView( hint, ui.setMarginsDp( ViewFactory.linearParams( -1, -2 ), 0.1f, 0f, 1.8f, 0f ) );

        // This is a 4 by 3 grid read as keys[row * 3 + col]. The empty string is a blank spacer
        // cell and "del" is the backspace cell.
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "del" };
        for ( int row = 0; row < 4; row++ ) {

            LinearLayout keyRow = ui.createHorizontalRow();
            keyRow.setGravity( Gravity.CENTER );
            for ( int col = 0; col < 3; col++ ) {
                String key = keys[row * 3 + col];
                View cell;
                if ( key.isEmpty() ) {
                    cell = new View( context );
                } else if ( "del".equals( key ) ) {
                    FrameLayout del = new FrameLayout( context );
                    del.addView( ui.createIcon( "backspace", -1795888159, 2.6f ), ViewFactory.frameParams( ui.toPixelSize( 2.6f ), ui.toPixelSize( 2.6f ), Gravity.CENTER ) );
                    del.setOnClickListener( v -> deleteDigit( v ) );
                    cell = ViewFactory.withPressFeedback( del );
                } else {
                    TextView digit = ui.createText( key, 2.6f, -726047, ui.fontLight );
                    digit.setGravity( Gravity.CENTER );
                    digit.setBackground( ui.createBackgroundBuilder( 0f ).oval()
                            .fill( 402653183 )
                            .stroke( 268435455, ui.scaleFloat( 0.1f ) ) );
                    digit.setOnClickListener( v -> appendDigit( key, v ) );
                    cell = ViewFactory.withPressFeedback( digit );
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ui.toPixelSize( 6.6f ), ui.toPixelSize( 6.6f ) );
                if ( col > 0 ) lp.leftMargin = ui.toPixelSize( 2.4f );
                keyRow.addView( cell, lp );
            }
            // Only the first key row has no top margin.
            column.addView( keyRow, ui.setMarginsDp( ViewFactory.linearParams( -1, -2 ), row != 0 ? 1.2f : 0f, 0f, 0f, 0f ) );
        }
        LinearLayout actions = ui.createHorizontalRow();
        actions.setGravity( Gravity.CENTER );

        View dial = createCallButton( true, 6.6f );
        dial.setOnClickListener( v -> onDialClick( v ) );
        actions.addView( dial );
        column.addView( actions, ui.setMarginsDp( ViewFactory.linearParams( -1, -2 ), 1.6f, 0f, 0f, 0f ) );
    }

    public final void onServiceClick( int id, View view ) {
        confirmCommand( id );
    }

    public final void applyContacts( JSONObject json ) throws Exception {
        JSONArray list = json.optJSONArray( "c" );
        if ( list == null ) list = new JSONArray();
        // A nonzero "a" appends to contacts already loaded and leaves the blacklist untouched.
        // Anything else replaces both lists. The append branch needs contacts to be non-null,
        // otherwise the data is taken as a full list.
        if ( json.optInt( "a", 0 ) != 0 && contacts != null ) {
            for ( int i = 0; i < list.length(); i++ ) contacts.put( list.get( i ) );
        } else {
            contacts = list;
            JSONArray bl = json.optJSONArray( "bl" );
            // A missing "bl" becomes an empty array, so the blacklist page shows the empty tile
            // rather than the loading label.
            blacklist = ( bl != null ) ? bl : new JSONArray();
        }
        // Only a positive "max" changes refreshSeconds, so 0 or a missing key keeps the previous
        // value.
        if ( json.optInt( "max", 0 ) > 0 ) refreshSeconds = json.optInt( "max" );
        if ( visible && ( "contacts".equals( currentTab ) || "sms".equals( currentTab ) ) ) refreshScreen();
    }

    public final Holder buildPhoneTab() {
        Holder page = new Holder();
        page.title = "Телефон";
        LinearLayout column = ui.createVerticalLayout();
        column.addView( createOptionGroup(
                new String[][]{ { "keys", "Клавиши" }, { "rec", "Недавние" }, { "svc", "Службы" } },
                activeSection, new boolean[]{ false, false, counter != 0 },
                section -> setFilter( section ) ) );
        if ( "keys".equals( activeSection ) ) {
            buildKeypad( column );
            // Only the keypad sets columns. Other sections keep the default of 0.
            page.columns = 1;
        } else if ( "rec".equals( activeSection ) ) {
            fillCallsList( column );
        } else {
            addCallButtons( column );
        }
        page.bodyView = column;
        return page;
    }

    /**
     * Back steps are checked in a fixed order: an open dialog first, then the home screen, then
     * contact sub-modes, then the gps path. Any other mode is cleared next. With no mode left, the
     * screen returns to home.
     */
    public final void goBack() {
        if ( activeCall != null ) {
            activeCall = null;
            refreshNotice();
            return;
        }
        if ( currentTab == null ) { enableSpeaker(); return; }
        if ( "contacts".equals( currentTab ) && "ren".equals( mode ) ) { setMode( "card" ); return; }
        if ( "contacts".equals( currentTab ) && "bladd".equals( mode ) ) { setMode( "bl" ); return; }
        if ( "gps".equals( currentTab ) ) {
            // Leaving number entry clears the typed number. It returns to "sec" only while a gps
            // path is still open.
            if ( "num".equals( mode ) ) { fieldValues.put( "gnum", "" ); setMode( !gpsIds.isEmpty() ? "sec" : "" ); return; }
            // Each back press in "sec" pops one level. The last level is not popped here; the next
            // line clears the whole path and leaves the mode.
            if ( "sec".equals( mode ) && gpsIds.size() > 1 ) { gpsIds.remove( gpsIds.size() - 1 ); searchText = ""; setMode( "sec" ); return; }
            if ( "sec".equals( mode ) ) { gpsIds.clear(); setMode( "" ); return; }
        }
        if ( !mode.isEmpty() ) {
            // Leaving a mode on the sms tab asks for messages again if they were never loaded.
            if ( "sms".equals( currentTab ) && messages == null ) enqueueEvent( "sms" );
            setMode( "" );
        } else {
            currentTab = null;
            refreshScreen();
        }
    }

    public final void cancelCall( int i ) {
        // Id 3 sends "svc 3".
        enqueueEvent( "svc " + i );
    }
}
