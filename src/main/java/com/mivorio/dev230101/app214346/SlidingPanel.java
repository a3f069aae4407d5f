/*
 * A LinearLayout that reads a duration attribute and loads a fade animation in its constructor,
 * and holds a listener that sets the view to GONE once an animation ends. SavedState carries one
 * int through a Parcel, after the state of the base view. The constructor reads the styled
 * attributes before loading the animation.
 */
package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// 300 is used when the duration attribute is absent. The array must be recycled after reading.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );
		duration = a.getInt( R.styleable.SlidingPanel_duration, 300 );
		a.recycle();
		
		// Loaded once per instance from resources.
		fadeAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
	}

	// Hides the panel once the animation has finished
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{ }

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// GONE takes the panel out of layout, so it uses no space, unlike INVISIBLE.
			setVisibility( View.GONE );
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{ }
	};
	
	/**
	 * Saved view state made of the base state plus a single int.
	 */
	static class SavedState extends BaseSavedState
	{
		private SavedState(Parcel in)
		{
			super(in);
			// Must be read after super(in), matching the order in writeToParcel; reversing either
			// side would misread the parcel.
			savedValue = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt( savedValue );
		}
		
		int savedValue;
		
		/**
		 * Parcelable needs this static field so the system can rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
