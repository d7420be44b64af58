/*
 * Binds a two-state field (check box, toggle button or switch) to an Android CompoundButton.
 * attachView either builds a new view or reuses a given one, applies the stored properties to it,
 * and installs the touch, focus and checked-change listeners. While no view is attached, the
 * field's own fields hold the state. unbind saves the checked state as "0"/"1" and removes the
 * listeners. setValue and setChecked count each programmatic flip in pendingSuppressCount so the
 * checked listener skips dispatching events for them, while notifyChanged still copies the value
 * into the configured global or form variable.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicInteger;

public class ControlField extends BaseField 
{
	boolean	sendsFocusGained = true;
	boolean	sendsFocusLost = true;
	boolean sendsChecked = true;
	boolean sendsUnchecked = true;
	
	/**
	 * Raised on the UI thread just before control.setChecked when the state will really change,
	 * and lowered by the checked listener. CompoundButton calls its listener only on a real
	 * change, so each increment is matched by exactly one callback.
	 */
	AtomicInteger pendingSuppressCount = new AtomicInteger(0);		// number of programmatic check changes whose onCheckedChanged callback is ignored

	// control type
	public enum ControlType { UNDEFINED, NORMAL, TOGGLE, SWITCH};

	// on screen
	public CompoundButton control = null;
	/**
	 * Decides which view class attachView builds and which branch every setter takes, so it must
	 * be set before attachView runs.
	 */
	ControlType	controlType = ControlType.NORMAL;
	/**
	 * Non-null only for SWITCH: the switch is its single child, and getView returns the container,
	 * so layout params, visibility and background go to it.
	 */
	SwitchContainer switchContainer = null;

	// design time property: toggle button
	String textOff = "Off";
	String textOn = "On";

	public ControlField()
	{
		this.fieldType = 3;		// control
		index = 0;
		// One bounds entry per layout, selected everywhere by appState.layoutIndex.
		bounds = new LayoutBounds[2];
		bounds[0] = new LayoutBounds();
		bounds[1] = new LayoutBounds();
		initialText = "";
	}

	@Override
	public boolean attachView(AbsoluteLayout layout, int viewId, Context context, View reuse)
	{
		// android-specific
		if (reuse == null)
		{
			if (controlType == ControlType.TOGGLE) {
				control = new ToggleButtonView(context);
				((ToggleButtonView)control).setTextOn(textOn);
				((ToggleButtonView)control).setTextOff(textOff);
			}
			else if (controlType == ControlType.SWITCH) {
				control = new SwitchView(context);
				((SwitchView)control).setTextOn(textOn);
				((SwitchView)control).setTextOff(textOff);
				// The container, not the switch itself, is what gets added to the layout.
				switchContainer = new SwitchContainer(context);
				switchContainer.addView(control);
			}
			else
				control = new CheckBoxView(context);
		}
		else
		{
			if (controlType == ControlType.SWITCH) {
				// A reused switch arrives as its container, so the CompoundButton is taken back
				// from child 0.
				switchContainer = ((SwitchContainer)reuse);
				control = (CompoundButton) switchContainer.getChildAt(0);
			}
			else
				control = (CompoundButton)reuse;
		}
		control.setFocusable(true);

		// common properties
		String configuredBackground = backgroundColor;
		// setBackgroundColor overwrites the backgroundColor field, so the configured value is
		// saved first and reapplied after font and text color are set.
		setBackgroundColor(defaultBackground);
		setAlignment(alignment);

		applyFont();
		setTextColor(textColor);
		setBackgroundColor(configuredBackground);
		this.setEnabled(enabled);
		setActionHandler(actionHandler);
		setCaption(caption);
		setValue(value);
		// Without this reset, a count left by setValue, raised while no listener was present to
		// consume it, would swallow the first real user change.
		pendingSuppressCount.set(0);		// no listener yet to take the flip setValue made
		
		// touch disabling
		control.setOnTouchListener(new View.OnTouchListener() 
		{
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
            	// Returning true consumes the event, so taps never reach the button while touch is
            	// blocked.
            	if (appState.touchBlocked)
            		return true;		// signal handled, don't process further
            	else
            		return false;
            }
		});

		// add	
		if (reuse == null)
		{
			// first time
			setViewId(viewId);
			// Bounds are stored in layout units and converted with toPixels, passing 1 for
			// horizontal values and 2 for vertical ones.
			layout.addView(getView(), viewId, new AbsoluteLayout.LayoutParams(
				appState.toPixels(bounds[appState.layoutIndex].getWidth(), 1), appState.toPixels(bounds[appState.layoutIndex].getHeight(), 2),
				appState.toPixels(bounds[appState.layoutIndex].getLeft(), 1), appState.toPixels(bounds[appState.layoutIndex].getTop(), 2)));
		}
		else
		{
			// re-adding
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
			// A reused view keeps its existing params object, and only its position and size are
			// rewritten.
			params.x = appState.toPixels(bounds[appState.layoutIndex].getLeft(), 1);
			params.y = appState.toPixels(bounds[appState.layoutIndex].getTop(), 2);
			params.width = appState.toPixels(bounds[appState.layoutIndex].getWidth(), 1);
			params.height = appState.toPixels(bounds[appState.layoutIndex].getHeight(), 2);
			getView().setLayoutParams(params);
		}
		
		// events
		if (sendsFocusGained || sendsFocusLost) {
			// The codes dispatched here are the same tokens setEvents parses, so a token missing
			// from the events string leaves that flag false and sends nothing.
			control.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && sendsFocusGained)
						new ActionDispatcher(new Handler(), appState).dispatch(appState.currentScreen, recordId, "X2");
					if (!hasFocus && sendsFocusLost)
						new ActionDispatcher(new Handler(), appState).dispatch(appState.currentScreen, recordId, "X3");
				}
			});
		}
		// The listener is also needed when a variable index is in range, so that user changes
		// reach notifyChanged even when no check events are sent.
		if (sendsChecked || sendsUnchecked || (globalVariableIndex>=0 && globalVariableIndex<1000) || (formVariableIndex>=0 && formVariableIndex<100)) {
			control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					// Runs for every change, programmatic ones included, before the suppress
					// check, so the variables stay in step either way.
					notifyChanged(true);
					
					// Example: setValue("1") on an unchecked box raises the count to 1; this
					// callback sees 1, lowers it to 0 and sends no X8; a later user tap sees 0 and
					// dispatches.
					if (pendingSuppressCount.get() <= 0)
					{	
						// actual 
						if (isChecked && sendsChecked)
							new ActionDispatcher(new Handler(), appState).dispatch(appState.currentScreen, recordId, "X8");
						if (!isChecked && sendsUnchecked)
							new ActionDispatcher(new Handler(), appState).dispatch(appState.currentScreen, recordId, "X9");
					}
					else
						pendingSuppressCount.decrementAndGet();
				}				
			});
		}
		
		return true;
	}
	
	@Override
	public boolean unbind()
	{
		// The checked state is kept as "1"/"0" so the next attachView restores it through
		// setValue.
		value = getValue();
		if (control != null) {
			if (sendsFocusGained || sendsFocusLost) {
				control.setOnFocusChangeListener(null);
			}
			// Mirrors the condition under which attachView installed the listener.
			if (sendsChecked || sendsUnchecked || (globalVariableIndex>=0 && globalVariableIndex<1000) || (formVariableIndex>=0 && formVariableIndex<100)) {
				control.setOnCheckedChangeListener(null);
			}
		}
		control = null;
		return true;
	}

	@Override
	public void setCaption(final String caption) 
	{
		this.caption = caption;
		if (control != null) 
		{
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {
				@Override
				public void run() 
				{
					// Toggle and switch views show textOn/textOff, so for them the caption is
					// stored but never displayed.
					if (controlType != ControlType.TOGGLE && controlType != ControlType.SWITCH)
						control.setText(caption);
				}
			});
		}
	}

	@Override
	public String getCaption() 
	{
		// While detached this returns "", not the stored caption.
		final StringHolder holder = new StringHolder("");
		if (control != null) 
		{
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {
				@Override
				public void run() 
				{
					holder.value = control.getText().toString();
				}
			});
		}
		return holder.value;
	}

	@Override
	public void setVisible(boolean visible) 
	{
		if (control != null)
			getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		ViewRefresher.refresh();
	}

	@Override
	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
		if (control != null)
		{
			// Alignment values other than 1 to 3 are stored but leave the current gravity
			// unchanged.
			if (alignment == 1)
				control.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			else if (alignment == 2)
				control.setGravity(Gravity.CENTER);
			else if (alignment == 3)
				control.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		}
	}

	@Override
	public void setEnabled(boolean enable) 
	{
		this.enabled = enable;
		if (control != null) 
		{
			control.setEnabled(enable);
		}
	}

	@Override
	public void setActionHandler(ActionHandler style) 
	{
		this.actionHandler = style;
		if (control != null) 
		{
			// Toggles are always given the non-standard style; for switches the flag goes to the
			// container.
			if (controlType == ControlType.TOGGLE)
				((ToggleButtonView)control).standardStyle = false;
			else if (controlType == ControlType.SWITCH)
				switchContainer.standardStyle = (actionHandler == ActionHandler.STANDARD);
			else
				((CheckBoxView)control).standardStyle = (actionHandler == ActionHandler.STANDARD);
		}
	}

	@Override
	public void setTextColor(String textColor) 
	{
		this.textColor = textColor;
		if (control != null)
			control.setTextColor(CUtil.parseColor(textColor));
	}

	@Override
	public void setBackgroundColor(String backgroundColor) 
	{
		this.backgroundColor = backgroundColor;
		if (control != null) 
		{
			// A color that fails to parse is ignored and the view keeps its previous background,
			// although the field already holds the new string.
			try {
				if (controlType != ControlType.TOGGLE)
				{
					if (controlType == ControlType.SWITCH)
						switchContainer.setBackgroundColor(CUtil.parseBackgroundColor(backgroundColor));
					else
						control.setBackgroundColor(CUtil.parseBackgroundColor(backgroundColor));
				}
				// Toggle: the background color is left unchanged
			}
			catch (Exception ex) {}
		}
	}
	
	@Override
	public void applyFont()
	{
		if (control != null)
		{
			// The font size is picked per layout, like the bounds.
			CUtil.applyFont(appState, control, fontName, fontSizes[appState.layoutIndex], fontStyle);
			
			if (controlType == ControlType.SWITCH)
			{
				// update switch
				int flags = 0;
				// For example, fontStyle 4 sets both BOLD and ITALIC, and 2 sets neither.
				if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6)		// bold?
					flags |= Typeface.BOLD;
				if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7)		// italics?
					flags |= Typeface.ITALIC;

				((SwitchView)control).setSwitchTypeface(CUtil.getTypeface(fontName, fontStyle), flags);
			}
		}
	}

	@Override
	public void setEvents(String events) 
	{
		// All flags are cleared first, so an empty events string disables every event; tokens
		// match case-insensitively. This affects listeners only if it runs before attachView.
		sendsFocusGained = false;
		sendsFocusLost = false;
		sendsChecked = false;
		sendsUnchecked = false;
		CMyToken tokens = new CMyToken(events, CDadosCarregados.tokenSeparator);
		while (tokens.HasTokens())
		{
			String token = tokens.GetNextToken();
			if (token.equalsIgnoreCase("X2"))
				sendsFocusGained = true;
			else if (token.equalsIgnoreCase("X3"))
				sendsFocusLost = true;
			else if (token.equalsIgnoreCase("X8"))
				sendsChecked = true;
			else if (token.equalsIgnoreCase("X9"))
				sendsUnchecked = true;
		}
	}
	
	public void setChecked(final int checked)
	{
		// Any nonzero value checks the box: setChecked(5) stores "5", while getValue on the
		// attached view reports "1".
		value = CUtil.intToString(checked);
		if (control != null)
		{
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {
				@Override
				public void run() 
				{
					// Counted only when the state differs, matching the single callback that
					// setChecked will trigger.
					if (control.isChecked() != (checked != 0))
						pendingSuppressCount.incrementAndGet();
					control.setChecked(checked != 0);
				}
			});
		}
		notifyChanged(true);
	}
	
	@Override
	public void setValue(String value)
	{
		// value
		this.value = value;
		
		// checked
		final String normalized = value.toUpperCase().replace(" ", "");
		// Spaces are removed and case is ignored, so "1", " 0.5" count as checked, "0" and "0.0"
		// as unchecked, "no" and "False" as unchecked, and any other text such as "yes" as
		// checked. value must not be null.
		final boolean checked;
		// A numeric string is checked when its value is nonzero; anything else falls through to
		// the text rule below.
		if (CUtil.isNumber(normalized, normalized.length()))
		{
			// number
			checked = (CUtil.StringToDouble(normalized) != 0D);
		}
		else
		{
			// text: unchecked if blank, FALSE or NO
			checked = !(normalized.equals("") || normalized.equals("FALSE") || normalized.equals("NO"));
		}
		
		// update
		if (control != null)
		{
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {
				@Override
				public void run() 
				{
					if (control.isChecked() != checked)
						pendingSuppressCount.incrementAndGet();
					control.setChecked(checked);
				}
			});
		}
		notifyChanged(false);
	}
	
	/**
	 * Writes nothing unless the global variable index is in 0..999 or the form variable index is in
	 * 0..99; each index in range gets the current "0"/"1" value written to its variable.
	 */
	void notifyChanged(boolean calledFromUi) 
	{
		// calledFromUi is not used
		if (!(globalVariableIndex>=0 && globalVariableIndex<1000))
			if (!(formVariableIndex>=0 && formVariableIndex<100))
				return;
		
		// The global write passes null where the form write passes appState; both write the value
		// read back from the view.
		if (globalVariableIndex>=0 && globalVariableIndex<1000)
			CDadosCarregados.setVariable(null, null, globalVariableIndex, getValue(), true, false, appState.variableTableFile);
		if (formVariableIndex>=0 && formVariableIndex<100)
			CDadosCarregados.setVariable(appState, null, formVariableIndex, getValue(), true, false, appState.variableTableFile);
	}

	@Override
	public String getValue() 
	{
		// While detached this returns "", so notifyChanged called without a view writes "" to the
		// variables.
		final StringHolder holder = new StringHolder("");
		if (control != null) 
		{
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {
				@Override
				public void run() 
				{
					if (!control.isChecked())
						holder.value = "0";
					else
						holder.value = "1";
				}
			});
		}
		return holder.value;
	}
	
	@Override
	public View getView()
	{
		if (controlType == ControlType.SWITCH)
			return switchContainer;
		else
			return control;
	}

	@Override
	public int getKind()
	{
		return 0;
	}

	@Override
	public void refreshLayout() 
	{		
		if (control != null)
		{
			applyFont();
			
			// Builds a new params object, whereas the individual setters below modify the existing
			// one.
			int mode = appState.layoutIndex;
			getView().setLayoutParams(new AbsoluteLayout.LayoutParams(
				appState.toPixels(bounds[mode].getWidth(), 1), 
				appState.toPixels(bounds[mode].getHeight(), 2),
				appState.toPixels(bounds[mode].getLeft(), 1), 
				appState.toPixels(bounds[mode].getTop(), 2)
				));
		}
	}

	@Override
	public void setLeft(int left) 
	{
		// The adjusted value is what gets stored, so getLeft returns the adjusted coordinate for
		// that layout.
		if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)		// second layout on device type 2 uses adjusted coordinates
			left = appState.adjustHorizontal(left);
		bounds[appState.layoutIndex].setLeft(left);
		if (control != null) 
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
			// Only x changes here; width, height and y keep their current pixel values.
			params.x = appState.toPixels(left, 1);
			getView().setLayoutParams(params);
		}
	}

	@Override
	public void setTop(int top) 
	{
		if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)		// second layout on device type 2 uses adjusted coordinates
			top = appState.adjustVertical(top);
		bounds[appState.layoutIndex].setTop(top);
		if (control != null) 
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
			params.y = appState.toPixels(top, 2);
			getView().setLayoutParams(params);
		}
	}

	@Override
	public void setWidth(int width) 
	{
		if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)		// second layout on device type 2 uses adjusted coordinates
			width = appState.adjustHorizontal(width);
		bounds[appState.layoutIndex].setWidth(width);
		if (control != null) 
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
			params.width = appState.toPixels(width, 1);
			getView().setLayoutParams(params);
		}
	}

	@Override
	public void setHeight(int height) 
	{
		if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)		// second layout on device type 2 uses adjusted coordinates
			height = appState.adjustVertical(height);
		bounds[appState.layoutIndex].setHeight(height);
		if (control != null) 
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
			params.height = appState.toPixels(height, 2);
			getView().setLayoutParams(params);
		}
	}

	@Override
	public int getLeft() { return bounds[appState.layoutIndex].getLeft(); }
	@Override
	public int getTop() { return bounds[appState.layoutIndex].getTop(); }
	@Override
	public int getWidth() { return bounds[appState.layoutIndex].getWidth(); }
	@Override
	public int getHeight() { return bounds[appState.layoutIndex].getHeight(); }
	
	public void setViewId(int id)
	{
		viewId = id;
		// Needs control to be non-null; attachView calls it only when the view is first added.
		control.setId(viewId);
	}
}
