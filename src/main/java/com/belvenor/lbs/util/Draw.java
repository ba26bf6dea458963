/*
 * Paints four fixed shapes onto a canvas supplied by the caller: a red rectangle, a green oval, a
 * blue trapezoid and a square filled with a colour gradient. The one mShapeDrawable field is
 * replaced by a new ShapeDrawable for each shape, so after a call it holds the gradient square.
 */
package com.belvenor.lbs.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

public class Draw extends View {
	ShapeDrawable mShapeDrawable=null;
	public Draw(Context context) {
		super(context);
	}
	public void DrawShape(Canvas canvas){
		// Draw red rectangle
	    mShapeDrawable = new ShapeDrawable(new RectShape());
	    mShapeDrawable.getPaint().setColor(0xffff0000);
	    Rect r=new Rect(5,250,55,280);
	    mShapeDrawable.setBounds(r);
	    mShapeDrawable.draw(canvas);

	    // draw oval
	    
	    mShapeDrawable = new ShapeDrawable(new OvalShape());
	    mShapeDrawable.getPaint().setColor(0xff00ff00);
	    mShapeDrawable.setBounds(70, 250, 150, 280);
	    mShapeDrawable.draw(canvas);

	    //draw trapezoid
	    Path path1=new Path();
	    path1.moveTo(155, 110);
	    path1.lineTo(195, 110);
	    path1.lineTo(180, 150);
	    path1.lineTo(170, 150);
	    path1.close();
	    // The path is drawn in a 150 by 150 space and scaled to the 100 by 110 bounds, so x scales
	    // by 100/150 and y by 110/150.
	    mShapeDrawable= new ShapeDrawable(new PathShape(path1,150,150));
	    mShapeDrawable.getPaint().setColor(0xff0000ff);
	    mShapeDrawable.setBounds(100, 170, 200, 280);
	    mShapeDrawable.draw(canvas);
	      
	    // draw shader
	    
	    mShapeDrawable = new ShapeDrawable(new RectShape());
	    Paint xh_Paint = mShapeDrawable.getPaint();
	    // With null positions the five colours are spaced evenly along the diagonal from (0,0) to
	    // (100,100) and repeat beyond it, so the square at 250..280 shows a repeated band.
	    Shader mShader= new LinearGradient(0, 0, 100, 100,
	            new int[] { 
	        0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffcccccc }, null, Shader.TileMode.REPEAT);  
	    xh_Paint.setShader(mShader);
	    mShapeDrawable.setBounds(250, 250, 280, 280);
	    mShapeDrawable.draw(canvas);
	}
}
