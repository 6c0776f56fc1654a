/*
 * Placeholder detail fragment that fills its view with a background image picked by orientation
 * and fitted to the view's shape. repaint runs on every pre-draw pass, on configuration change and
 * from populate. drawBackground crops the image to the view's aspect ratio and scales it to the
 * measured size. It caches the drawable in a static map keyed by image name and size, so later
 * passes at the same size reuse it. A failed load is cached as null so that size is not looked up
 * again.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

public class EmptyDetailFragment extends GenericDetailFragment
{
	private static final String EXTENSION_JPG = ".jpg";
	private static final String EXTENSION_PNG = ".png";
	/**
	 * Shared by all instances. A key present with a null value marks a size for which neither the
	 * jpg nor the png loaded.
	 */
	private static CompactMap<String,BitmapDrawable> backgrounds = new CompactMap<String,BitmapDrawable>();
	
	public EmptyDetailFragment()
	{
		super.init(Session.getInstance().getCurrentModule(), SLNavigationLocation.unknown, R.layout.empty);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if(view != null)
		{
			// Repaints before every draw and returns true so drawing goes ahead. After the first
			// pass at a given size, each call is only a cache lookup.
			view.getViewTreeObserver().addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() 
			{
				@Override
			    public boolean onPreDraw() 
			    {
					if (view.getViewTreeObserver().isAlive()) 
					{
						repaint();
					}
					
					return true;
			    }
			});
		}
		
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		repaint();
	}
	
	public void repaint()
	{
		// The orientation comes from the application context's resources, not from the fragment's
		// own configuration argument.
		if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			drawBackground("split_landscape");
		}
		else
		{
			drawBackground("split_portrait");
		}
	}
	
	@TargetApi(11)
	private void drawBackground(String fileName)
	{
		if(getView()!=null)
		{
			int dH = getView().getMeasuredHeight(); //view height
	        int dW = getView().getMeasuredWidth(); //view width
	        
	        View fragmentView = getView();
	        
	        // Before layout the measured size can be 0. Clamping to 1 keeps the aspect-ratio
	        // division below from dividing by zero.
	        if(dH <= 0)
	        	dH = 1;
	        if(dW <= 0)
	        	dW = 1;
	        
	        // For example, "split_landscape_1200x600". A new view size gives a new key and a new
	        // scaled bitmap.
	        String key = fileName + "_" + dW + "x" + dH;
    		
    		if(backgrounds.containsKey(key))
    		{
    			if(backgrounds.get(key) != null)
    			{
    				fragmentView.setBackgroundDrawable(backgrounds.get(key));
    			}
    		}
    		else
    		{
		        // The jpg is tried first and the png only if that returns null.
		        Bitmap background = ImageStatic.getInstance().getOptimizedImage(fileName + EXTENSION_JPG,(BaseActivity)getActivity());
		
		        if(background == null)
		        {
		        	background = ImageStatic.getInstance().getOptimizedImage(fileName + EXTENSION_PNG,(BaseActivity)getActivity());
		        }
		        
		        if(background != null)
		        {
		        	float currentScale = dW * 1.0f / dH;
		        	float bgScale = background.getWidth() * 1.0f / background.getHeight();
		        	
		        	int bH;
		        	int bW;
		        	
		        	// The largest region with the view's aspect ratio is cut from the image. For a
		        	// 1200x600 view, currentScale is 2.0. A 3000x1000 image (bgScale 3.0) keeps
		        	// its height, so bW = 2000. A 1000x1000 image (bgScale 1.0) keeps its width,
		        	// so bH = 500.
		        	if(bgScale > currentScale)
		        	{
		        		bH = background.getHeight();
		        		bW = Math.round(background.getHeight() * currentScale);
		        	}
		        	else
		        	{
		        		bH = Math.round(background.getWidth() / currentScale);
		        		bW = background.getWidth();
		        	}
		        	   
			        Matrix matrix = new Matrix();
			        RectF drawableRect = new RectF(0, 0, bW, bH);
			        RectF viewRect = new RectF(0, 0, dW, dH);
			        // The cropped rect already has the view's aspect ratio, so CENTER gives one
			        // uniform scale. For example, 1000x500 maps onto 1200x600 at 1.2.
			        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
					
			        // The crop starts at the image's top-left corner. The matrix scales it to the
			        // view size, and filtering is on.
			        Bitmap scaled = Bitmap.createBitmap(background, 0, 0, bW, bH, matrix, true);
			        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(),scaled);
			    
			        // The source is released once a separate scaled copy is made; only the copy is
			        // cached.
			        if(scaled != background)
			        	background.recycle();
			        backgrounds.put(key, backgroundDrawable);
			
			        fragmentView.setBackgroundDrawable(backgroundDrawable);
		        }
		        else
		        {
		        	backgrounds.put(key, null);
		        }
    		}
		}
	}
	
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException
	{
		repaint();
	}
}
