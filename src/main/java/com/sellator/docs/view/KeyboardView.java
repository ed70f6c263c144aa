/*
 * A numeric keypad that turns button taps into streams of label strings. When declared in a layout
 * file, the view inflates view_keyboard into itself, then onFinishInflate binds the buttons
 * through ButterKnife and builds one published, already-connected observable for each group:
 * digits 1 to 9 merged into one, and zero, dot, dash and delete each on their own. Callers
 * subscribe through the getters and receive only taps made after subscribing. The getters return
 * null until onFinishInflate has run.
 */
package com.sellator.docs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.sellator.docs.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;

public class KeyboardView extends LinearLayout
{
    /**
     * Fields are package-private so the generated injector in the same package can assign them.
     */
    @InjectView(R.id.kb_bttn_0) View zeroButton;
    @InjectView(R.id.kb_bttn_dot) View dotButton;
    @InjectView(R.id.kb_bttn_dash) View dashButton;
    @InjectView(R.id.kb_bttn_delete) View deleteButton;

    /**
     * The order of ids here sets the order of views in the list, and the injector builds the list
     * in the same order.
     */
    @InjectViews({R.id.kb_bttn_1, R.id.kb_bttn_2, R.id.kb_bttn_3, R.id.kb_bttn_4, R.id.kb_bttn_5, R.id.kb_bttn_6, R.id.kb_bttn_7, R.id.kb_bttn_8, R.id.kb_bttn_9})
    List<View> _numberButtons;

    /**
     * Each stream is shared by all subscribers through publish and connected at once, so taps made
     * while nobody is subscribed are lost.
     */
    private ConnectableObservable<String> _zeroObservable;
    private ConnectableObservable<String> _dotObservable;
    private ConnectableObservable<String> _dashObservable;
    private ConnectableObservable<String> _numberObservable;
    private ConnectableObservable<String> _deleteObservable;

    /**
     * This constructor does not inflate view_keyboard; only the attribute constructors call
     * commonInit.
     */
    public KeyboardView(Context context) {
        super(context);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        // Passes a default style of 0 to the full constructor.
        this(context, attrs, 0);

    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    private void commonInit(Context context)
    {
        // Using this view as the root attaches the keypad's children directly to this
        // LinearLayout.
        inflate(context, R.layout.view_keyboard, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Must run before the loop below, which reads _numberButtons and the four single-button
        // fields.
        ButterKnife.inject(this);

        List<Observable<OnClickEvent>> numberObservables = new ArrayList<Observable<OnClickEvent>>();
        for (View v: _numberButtons)
        {
            numberObservables.add(ViewObservable.clicks(v, false));
        }

        // Maps a click to the button's label; non-Button views map to the erase symbol
        Func1<OnClickEvent, String> mapFunc = new Func1<OnClickEvent, String>() {
            @Override
            public String call(OnClickEvent onClickEvent)
            {
                String title = "\u232b";
                try{
                    // A view that is not a Button throws ClassCastException here; it is swallowed,
                    // so the default symbol is returned, while a Button labelled 7 yields "7".
                    Button b = (Button)onClickEvent.view();
                    title = b.getText().toString();
                } catch (ClassCastException e)
                {
                }


                return title;
            }
        };

        // The nine digit click streams are merged into one, so any digit tap emits that button's
        // label on this single stream.
        _numberObservable = Observable.merge(numberObservables).map(mapFunc).publish();
        // Connecting now subscribes to the clicks before any caller does, which is why each getter
        // can hand out the same live stream.
        _numberObservable.connect();

        _zeroObservable = ViewObservable.clicks(zeroButton, false).map(mapFunc).publish();
        _zeroObservable.connect();
        _dotObservable = ViewObservable.clicks(dotButton, false).map(mapFunc).publish();
        _dotObservable.connect();
        _dashObservable = ViewObservable.clicks(dashButton, false).map(mapFunc).publish();
        _dashObservable.connect();
        _deleteObservable = ViewObservable.clicks(deleteButton, false).map(mapFunc).publish();
        _deleteObservable.connect();
    }

    /**
     * Returns null until onFinishInflate has built the stream.
     */
    public Observable<String> getNumberObservable() {
        return _numberObservable;
    }
    public Observable<String> getZeroObservable()
    {
        return _zeroObservable;
    }
    public Observable<String> getDotObservable()
    {
        return _dotObservable;
    }
    public Observable<String> getDashObservable()
    {
        return _dashObservable;
    }
    public Observable<String> getDeleteObservable()
    {
        return  _deleteObservable;
    }


}
