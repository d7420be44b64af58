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

	boolean clickEnabled, longClickEnabled;
	public Button button = null;
	
	{
		elementType = 5;
		status = 0;
		layoutBounds = new LayoutBounds[2];
		layoutBounds[0] = new LayoutBounds();
		layoutBounds[1] = new LayoutBounds();
		text = "";
	}
	
	@Override
	public boolean attach(AbsoluteLayout parent, int id, Context context, View reuse) {
		if (reuse == null) {
			button = new Button(activity);
		}
		else {
			button = (Button) reuse;
		}
        button.setBackgroundDrawable(button.getResources().getDrawable(com.visacar.visacar.R.drawable.my_btn_default_small));
        button.setIncludeFontPadding(false);
        button.setPadding(button.getPaddingLeft(), Math.min(button.getPaddingTop(), 2), button.getPaddingRight(), Math.min(button.getPaddingBottom(),2));	        
		button.setFocusable(true);
		applyAppearance(appearance);
		setHorizontalAlignment(horizontalAlignment);
		setTextColor(textColor);
		setBackgroundColor(backgroundColor);
		setEnabled(enabled);
		applyFont();
		setActionHandler(actionHandler);
		setCaption(caption);
		if (reuse == null) {
			setViewId(id);
			parent.addView(getView(), id,
					new AbsoluteLayout.LayoutParams(activity.toPixels(layoutBounds[activity.layoutMode].getWidth(), 1),
							activity.toPixels(layoutBounds[activity.layoutMode].getHeight(), 2), (activity.toPixels(layoutBounds[activity.layoutMode].getInitialX(), 1)),
							activity.toPixels(layoutBounds[activity.layoutMode].getInitialY(), 2)));
		}
		else {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.x = activity.toPixels(layoutBounds[activity.layoutMode].getInitialX(), 1);
			params.y = activity.toPixels(layoutBounds[activity.layoutMode].getInitialY(), 2);
			params.width = activity.toPixels(layoutBounds[activity.layoutMode].getWidth(), 1);
			params.height = activity.toPixels(layoutBounds[activity.layoutMode].getHeight(), 2);			
			button.setLayoutParams(params);				
		}

	    if (clickEnabled) {
	    	button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (!activity.busy) {
						ActionDispatcher dispatcher = new ActionDispatcher(new Handler(), activity);
						dispatcher.dispatch(activity.currentScreen, elementName, "X1");
					}
				}	    	
	    	});
	    }
	    
	    if (longClickEnabled) {
	    	button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) { 
					if (!activity.busy) {	
						if (owner.keyboard != null) {
							owner.keyboard.show(owner, false);
						}
						ActionDispatcher dispatcher = new ActionDispatcher(new Handler(), activity);
						dispatcher.dispatch(activity.currentScreen, elementName, "X18");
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
		
		if (button == null) {
			return caption;
		}
		
		final TextBuffer buffer = new TextBuffer("");
		
		CUtil.runOnUiThread(true, activity.uiHandler, new UiAction() {

			@Override
			public void run() {
				buffer.value = button.getText().toString();		
			}		
		});
		return buffer.value;
	}

	@Override
	public void setCaption(final String caption) {
		this.caption = caption;
		if (button != null) {
			CUtil.runOnUiThread(true, activity.uiHandler, new UiAction() {
				@Override
				public void run() {
					button.setText(caption);	
				}
			});
		}
	}

	@Override
	public void setValue(String value) {
		this.value = value;
		setCaption(value);
	}

	@Override
	public String getValue() {
		return getCaption();
	}

	@Override
	public void setVisible(boolean v) {
		if (button != null) {
			button.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void setHorizontalAlignment(int g) {
		horizontalAlignment = g;
		if (button != null) {
			if (g == 1) {
				button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}
			else if (g == 2) {
				button.setGravity(Gravity.CENTER);
			}
			else if (g == 3) {
				button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}
		}
	}

	@Override
	public void setTextColor(String m) {
		this.textColor = m;
		if (button != null) {
			button.setTextColor(CUtil.parseColor(m));
		}
	}

	@Override
	public void setBackgroundColor(String l) {
		this.backgroundColor = l;
		if (button != null) {
			if (CUtil.StringToInt(l) == -1) {
				button.setBackgroundColor(Color.TRANSPARENT);
			}
			else if (CUtil.StringToInt(l) == -2) {
				button.setBackgroundDrawable(button.getResources().getDrawable(com.visacar.visacar.R.drawable.my_btn_default_small));
				button.getBackground().clearColorFilter();
			}
			else {
				button.setBackgroundDrawable(button.getResources().getDrawable(com.visacar.visacar.R.drawable.my_btn_default_small));
				button.getBackground().setColorFilter(CUtil.parseColor(this.backgroundColor),
					PorterDuff.Mode.MULTIPLY);
			}
		}
		
	}

	@Override
	public void setEnabled(final boolean i) {
		this.enabled = i;
		if (button != null) {
			button.setEnabled(i);
		}
	}

	@Override
	public void setActionHandler(ActionHandler j) {
		this.actionHandler = j;
	}

	@Override
	public void applyFont() {
		if (button != null) {
			CUtil.applyFont(activity, button, fontName, fontSizes[activity.layoutMode], fontStyle);
		}
	}

	@Override
	public View getView() {
		return button;
	}

	@Override
	public void relayout() {
		if (button != null) {
			applyFont();
			int mode = activity.layoutMode;
			button.setLayoutParams(new AbsoluteLayout.LayoutParams(activity.toPixels(
					layoutBounds[mode].getWidth(), 1), activity.toPixels(layoutBounds[mode].getHeight(),
					2), activity.toPixels(layoutBounds[mode].getX(), 1),
					activity.toPixels(layoutBounds[mode].getY(), 2)));			
		}
	}

	@Override
	public void setX(int x) {
		if ((activity.layoutMode == 1) && (CDadosCarregados.deviceType == 2)) {
			x = activity.convertX(x);
		}
		layoutBounds[activity.layoutMode].setX(x);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.x = activity.toPixels(x, 1);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public void setY(int y) {
		if ((activity.layoutMode == 1) && (CDadosCarregados.deviceType == 2)) {
			y = activity.convertY(y);
		}
		layoutBounds[activity.layoutMode].setY(y);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.y = activity.toPixels(y, 2);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public void setWidth(int width) {
		if ((activity.layoutMode == 1) && (CDadosCarregados.deviceType == 2)) {
			width = activity.convertX(width);
		}
		layoutBounds[activity.layoutMode].setWidth(width);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.width = activity.toPixels(width, 1);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public void setHeight(int height) {
		if ((activity.layoutMode == 1) && (CDadosCarregados.deviceType == 2)) {
			height = activity.convertY(height);
		}
		layoutBounds[activity.layoutMode].setHeight(height);
		if (button != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();				
			params.height = activity.toPixels(height, 2);
			button.setLayoutParams(params);			
		}
	}

	@Override
	public int getX() {
		return layoutBounds[activity.layoutMode].getX();
	}

	@Override
	public int getY() {
		return layoutBounds[activity.layoutMode].getY();
	}

	@Override
	public int getWidth() {
		return layoutBounds[activity.layoutMode].getWidth();
	}

	@Override
	public int getHeight() {
		return layoutBounds[activity.layoutMode].getHeight();
	}
	
    public void setViewId(int id) {
	    viewId = id;
	    button.setId(id);
    }

	@Override
	public void setEvents(String s) {
		clickEnabled = false;
		longClickEnabled = false;
		if (s.equals("")) {
			return;
		}
		CMyToken token = new CMyToken(s, CDadosCarregados.tokenSeparator);
		while (token.HasTokens()) {
			String token2 = token.GetNextToken();
			if (token2.equalsIgnoreCase("X1")) {
				clickEnabled = true;
			}
			else if (token2.equalsIgnoreCase("X18")) {
				longClickEnabled = true;
			}
		}
	}

	@Override
	public int getFlags() {
		return 0;
	}

}
