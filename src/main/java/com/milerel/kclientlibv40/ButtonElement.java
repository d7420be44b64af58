/*
 * Wraps an Android Button as a form field whose caption, colours, alignment, font and position are
 * kept in fields, so they persist while no view exists and are pushed onto the button when
 * attachView creates or reuses one. Position and size are stored per layout in bounds, indexed by
 * appState.layoutIndex, and turned into pixels by appState.toPixels with 1 for horizontal and 2
 * for vertical values. attachView reads the clickEnabled and longClickEnabled flags that setEvents
 * sets, so events set later take effect only on the next attach; unbind removes those listeners
 * and drops the button.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

public class ButtonElement extends BaseField {

	/**
	 * Set only by setEvents from the X1 and X18 tokens, and read by attachView and unbind to
	 * decide which listeners to add or clear.
	 */
	boolean clickEnabled, longClickEnabled;
	public Button button = null;
	
	{
		// Two bounds slots, one per layout index, so each layout keeps its own geometry; the empty
		// text avoids a null before any text is set.
		fieldType = 5;
		index = 0;
		bounds = new LayoutBounds[2];
		bounds[0] = new LayoutBounds();
		bounds[1] = new LayoutBounds();
		text = "";
	}
	
	@Override
	public boolean attachView(AbsoluteLayout parent, int id, Context context, View reuse) {
		// With no view to reuse, a new Button is built and added to the parent below; a reused
		// view already sits in the layout, so only its layout params are updated.
		if (reuse == null) {
			button = new Button(appState);
		}
		else {
			button = (Button) reuse;
		}
        // The drawable is mutated so colour filters applied later by setBackgroundColor tint only
        // this button and not other users of the same drawable resource.
        button.setBackgroundDrawable(button.getResources().getDrawable(com.visacar.visacar.R.drawable.my_btn_default_small).mutate());
        button.setIncludeFontPadding(false);
        // Top and bottom padding are capped at 2 pixels, so a default top padding of 10 becomes 2,
        // while left and right keep their defaults.
        button.setPadding(button.getPaddingLeft(), Math.min(button.getPaddingTop(), 2), button.getPaddingRight(), Math.min(button.getPaddingBottom(),2));	        
		button.setFocusable(true);
		// Stored properties are replayed onto the view; each setter writes its field and, now that
		// button is set, the view as well.
		applyAppearance(appearance);
		setAlignment(alignment);
		setTextColor(textColor);
		setBackgroundColor(backgroundColor);
		setEnabled(enabled);
		applyFont();
		setActionHandler(actionHandler);
		setCaption(caption);
		if (reuse == null) {
			setViewId(id);
			// The id passed in serves both as the view id and as the child index in the parent.
			parent.addView(getView(), id,
					new AbsoluteLayout.LayoutParams(appState.toPixels(bounds[appState.layoutIndex].getWidth(), 1),
							appState.toPixels(bounds[appState.layoutIndex].getHeight(), 2), (appState.toPixels(bounds[appState.layoutIndex].getLeft(), 1)),
							appState.toPixels(bounds[appState.layoutIndex].getTop(), 2)));
		}
		else {
			// The reuse path edits the existing params in place with the current layout's bounds
			// instead of building new ones.
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.x = appState.toPixels(bounds[appState.layoutIndex].getLeft(), 1);
			params.y = appState.toPixels(bounds[appState.layoutIndex].getTop(), 2);
			params.width = appState.toPixels(bounds[appState.layoutIndex].getWidth(), 1);
			params.height = appState.toPixels(bounds[appState.layoutIndex].getHeight(), 2);			
			button.setLayoutParams(params);				
		}

	    if (clickEnabled) {
	    	button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Clicks are ignored while appState.busy is set; otherwise the X1 event is
					// dispatched for this record on the current screen.
					if (!appState.busy) {
						new ActionDispatcher(new Handler(), appState).dispatch(appState.currentScreen, recordId, "X1");
					}
				}	    	
	    	});
	    }
	    
	    if (longClickEnabled) {
	    	button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) { 
					if (!appState.busy) {	
						// A keyboard, when present, is shown with false before the X18 dispatch;
						// returning true marks the long click as consumed, so no click follows it.
						if (appState.keyboard != null) {
							appState.keyboard.show(appState, false);
						}
						new ActionDispatcher(new Handler(), appState).dispatch(appState.currentScreen, recordId, "X18");
					}
					return true;
				}	    	
	    	});
	    }		
		return true;
	}

	@Override
	public boolean unbind() {
		
		if (button != null) {
			// The touch listener is always cleared, the click listeners only when the matching
			// flag says one was installed.
			button.setOnTouchListener(null);
			if (clickEnabled) {
				button.setOnClickListener(null);
			}
			if (longClickEnabled) {
				button.setOnLongClickListener(null);
			}	
		}
		button = null;
		return true;
	}
	
	@Override
	public String getCaption() {
		
		// Without a view the stored caption is returned; with one, the text shown on the button is
		// read through CUtil.runOnUiThread on appState.uiHandler and carried back in the holder.
		if (button == null) {
			return caption;
		}
		
		final StringHolder buffer = new StringHolder("");
		
		CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {

			@Override
			public void run() {
				buffer.value = button.getText().toString();		
			}		
		});
		return buffer.value;
	}

	@Override
	public void setCaption(final String caption) {
		// The field is written first, so a caption set before attachView is still applied there by
		// setCaption(caption).
		this.caption = caption;
		if (button != null) {
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction() {
				@Override
				public void run() {
					button.setText(caption);	
				}
			});
		}
	}

	@Override
	public void setValue(String value) {
		// The value doubles as the caption, so getValue returns the button text rather than this
		// field.
		this.value = value;
		setCaption(value);
	}

	@Override
	public String getValue() {
		return getCaption();
	}

	@Override
	public void setVisible(boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		if (button != null) {
			// Alignment 1, 2 and 3 map to left, centre and right; any other value leaves the
			// gravity unchanged.
			if (alignment == 1) {
				button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}
			else if (alignment == 2) {
				button.setGravity(Gravity.CENTER);
			}
			else if (alignment == 3) {
				button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}
		}
	}

	@Override
	public void setTextColor(String color) {
		this.textColor = color;
		if (button != null) {
			button.setTextColor(CUtil.parseColor(color));
		}
	}

	@Override
	public void setBackgroundColor(String color) {
		this.backgroundColor = color;
		if (button != null) {
			// CUtil.StringToInt results -1 and -2 are special: -1 makes the button transparent, -2
			// restores the plain drawable, and any other colour is multiplied onto the drawable.
			if (CUtil.StringToInt(color) == -1) {
				button.setBackgroundColor(Color.TRANSPARENT);
			}
			else if (CUtil.StringToInt(color) == -2) {
				button.setBackgroundDrawable(button.getResources().getDrawable(com.visacar.visacar.R.drawable.my_btn_default_small).mutate());
				button.getBackground().clearColorFilter();
			}
			else {
				// A fresh mutated drawable is set before tinting, which also replaces a
				// transparent background left by an earlier -1 call.
				button.setBackgroundDrawable(button.getResources().getDrawable(com.visacar.visacar.R.drawable.my_btn_default_small).mutate());
				button.getBackground().setColorFilter(CUtil.parseColor(this.backgroundColor),
					PorterDuff.Mode.MULTIPLY);
			}
		}
		
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	@Override
	public void setActionHandler(ActionHandler handler) {
		this.actionHandler = handler;
	}

	@Override
	public void applyFont() {
		if (button != null) {
			// The font size is picked for the current layout index, like the bounds.
			CUtil.applyFont(appState, button, fontName, fontSizes[appState.layoutIndex], fontStyle);
		}
	}

	@Override
	public View getView() {
		return button;
	}

	@Override
	public void refreshLayout() {
		if (button != null) {
			applyFont();
			int mode = appState.layoutIndex;
			// Rebuilds the layout params from the bounds of the active layout, as needed after
			// layoutIndex changes.
			button.setLayoutParams(new AbsoluteLayout.LayoutParams(appState.toPixels(
					bounds[mode].getWidth(), 1), appState.toPixels(bounds[mode].getHeight(),
					2), appState.toPixels(bounds[mode].getLeft(), 1),
					appState.toPixels(bounds[mode].getTop(), 2)));			
		}
	}

	@Override
	public void setLeft(int x) {
		// Only for layout index 1 on device type 2 is the value adjusted before it is stored;
		// bounds keep layout units, and pixels are computed only for the view.
		if ((appState.layoutIndex == 1) && (CDadosCarregados.deviceType == 2)) {
			x = appState.adjustHorizontal(x);
		}
		bounds[appState.layoutIndex].setLeft(x);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.x = appState.toPixels(x, 1);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public void setTop(int y) {
		if ((appState.layoutIndex == 1) && (CDadosCarregados.deviceType == 2)) {
			y = appState.adjustVertical(y);
		}
		bounds[appState.layoutIndex].setTop(y);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.y = appState.toPixels(y, 2);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public void setWidth(int width) {
		if ((appState.layoutIndex == 1) && (CDadosCarregados.deviceType == 2)) {
			width = appState.adjustHorizontal(width);
		}
		bounds[appState.layoutIndex].setWidth(width);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.width = appState.toPixels(width, 1);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public void setHeight(int height) {
		if ((appState.layoutIndex == 1) && (CDadosCarregados.deviceType == 2)) {
			height = appState.adjustVertical(height);
		}
		bounds[appState.layoutIndex].setHeight(height);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.height = appState.toPixels(height, 2);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public int getLeft() {
		// The getters return stored layout units for the current layout, not pixels.
		return bounds[appState.layoutIndex].getLeft();
	}

	@Override
	public int getTop() {
		return bounds[appState.layoutIndex].getTop();
	}

	@Override
	public int getWidth() {
		return bounds[appState.layoutIndex].getWidth();
	}

	@Override
	public int getHeight() {
		return bounds[appState.layoutIndex].getHeight();
	}
	
    /**
     * Needs button to be non-null; attachView calls it only after the view exists.
     */
    public void setViewId(int id) {
	    viewId = id;
	    button.setId(id);
    }

	@Override
	public void setEvents(String events) {
		// Both flags are reset first, so an empty string disables both listeners; tokens are split
		// on CDadosCarregados.tokenSeparator and matched ignoring case, and unknown ones are
		// skipped.
		clickEnabled = false;
		longClickEnabled = false;
		if (events.equals("")) {
			return;
		}
		CMyToken tokens = new CMyToken(events, CDadosCarregados.tokenSeparator);
		while (tokens.HasTokens()) {
			String token = tokens.GetNextToken();
			if (token.equalsIgnoreCase("X1")) {
				clickEnabled = true;
			}
			else if (token.equalsIgnoreCase("X18")) {
				longClickEnabled = true;
			}
		}
	}

	@Override
	public int getKind() {
		return 0;
	}

}
