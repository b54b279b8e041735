/*
 * Draws two animated sine waves whose height follows a sound level. Callers push levels through
 * setAmplitude, which only ever raises the stored amplitude and starts a hold count. Each onDraw
 * builds both wave paths from the current amplitude and a clock-driven phase, then lowers the
 * amplitude once the hold runs out, and finally invalidates itself so drawing repeats every frame.
 * The primary stroke colour comes from the active theme through getTextColor.
 */
package ph.privivex.nce.messages.mms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.utils.Common;

public class Visualizer extends View {

	/**
	 * Current wave strength, on a 0..32767 scale in onDraw. setAmplitude raises it, and after the
	 * hold period onDraw lowers it by 10% per frame.
	 */
	private int amplitude;

	/**
	 * Starting amplitude. With the 32767 divisor in onDraw, the primary wave stays at 0 px until
	 * the half height reaches 202 px (163 * 202 / 32767 = 1), so at first only the secondary
	 * wave's minimum height shows.
	 */
	private final int maxAmplitude = 163;

	private Paint primaryPaint;
	private Paint secondaryPaint;
	private Path primaryPath;
	private Path secondaryPath;

	/**
	 * Used only for the very first frame; after that every frame takes the phase from the clock at
	 * the end of onDraw.
	 */
	private double phase = Double.MIN_VALUE;

    /**
     * Milliseconds per phase step: the phase grows by phaseSpeed once every 25 ms of wall-clock
     * time, so the wave speed does not depend on the frame rate.
     */
    private final long timeDivisor = 25;
	final double phaseSpeed = 0.3;
	/**
	 * Gap in loop units (radians of i) between each curve's control point and its end point.
	 */
	final double waveOffset = 0.15;

	public Visualizer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

        primaryPaint = new Paint();
        // Stroke widths pass through the half-scale dpToPx, so 10 dp at density 2.0 gives a 10 px
        // stroke.
        primaryPaint.setStrokeWidth(dpToPx(10));
		primaryPaint.setStyle(Paint.Style.STROKE);
		primaryPaint.setColor(getTextColor());

        secondaryPaint = new Paint();
        secondaryPaint.setStrokeWidth(dpToPx(2));
		secondaryPaint.setStyle(Paint.Style.STROKE);
		// The thin, nearly opaque grey line is drawn after the primary one, so it sits on top.
		secondaryPaint.setColor(Color.argb(248, 150, 150, 150));

		primaryPath = new Path();
		secondaryPath = new Path();

		amplitude = maxAmplitude;
	}

	//converts dp to pixels at half scale, dependent on the display density.
	private int dpToPx(int dp) {
		// The cast truncates toward zero: 2 dp at density 1.5 gives (int) 1.5 = 1 px.
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int)(dp * density * 0.5f);
	}
	
	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// h holds the width and v the height. Halving them gives the centre line (yAxis) and the x
		// scale (xAxis) that maps the loop range 0..2π onto 0..width.
		int h = getMeasuredWidth();
		int v = getMeasuredHeight();
		
		int xAxis = (int) h / 2;
		int yAxis = (int) v / 2;
		// Integer math scales amplitude from 0..32767 to at most half the height: amplitude 16383
		// with yAxis 200 gives 3276600 / 32767 = 99 px.
		int amp = (int) (amplitude * yAxis / 32767);
		// The secondary wave is 90% of the primary but never lower than 10% of the half height.
		// With yAxis 200, amp 99 gives 89, while amp 0 gives 20.
		int secondaryAmp = (int) (amp > 0.10 * yAxis ? amp * 0.90 : 0.10 * yAxis);
		
		// Both paths are cleared and rebuilt on every frame.
		primaryPath.rewind();
		secondaryPath.rewind();
		
		//starting point
		float startX0 = (float) 0;
		float startY0 = (float) yAxis + (float) Math.sin(phase) * amp;
		float startX1 = (float) 0;
		float startY1 = (float) yAxis + (float) Math.sin(phase) * secondaryAmp;

		primaryPath.moveTo(startX0, startY0);
		secondaryPath.moveTo(startX1, startY1);
		
		double endX, anchorX;
		// i advances by 0.3 per pass, so passes run for i = 0, 0.3, ..., 6.0. The last end point
		// lands at 6.15/π ≈ 1.96 × xAxis, just short of the right edge.
		double step = 0.30;
		//Iterate until 2 pi.
		for(double i = 0*Math.PI; i <= 2*Math.PI; i += step) {						
			anchorX = (float) (xAxis * i / Math.PI);
            endX = (float) (xAxis * (i + waveOffset) / Math.PI);
			// The primary wave uses 3*i, giving three cycles across the width, and the secondary
			// uses 2*i, giving two. Both share the phase, so they scroll together.
			float anchorY0 = (float) yAxis + (float) Math.sin(3*i + phase) * amp;
            float endY0 = (float) yAxis + (float) Math.sin(3*(i + waveOffset) + phase) * amp;
            float anchorY1 = (float) yAxis + (float) Math.sin(2*i + phase) * secondaryAmp;
            float endY1 = (float) yAxis + (float) Math.sin(2*(i + waveOffset) + phase) * secondaryAmp;

			// Each quadTo continues from the previous end point, bending through the point at i
			// and ending at i + waveOffset.
			primaryPath.quadTo((float) anchorX, (float) anchorY0, (float) endX, (float) endY0);
			secondaryPath.quadTo((float) anchorX, (float) anchorY1, (float) endX, (float) endY1);
		}
		canvas.drawPath(primaryPath, primaryPaint);
		canvas.drawPath(secondaryPath, secondaryPaint);

		// The clock is divided as a long before the multiply, so the phase moves in whole steps of
		// 0.3.
		phase = phaseSpeed * (System.currentTimeMillis() / timeDivisor);

        // After setAmplitude sets holdFrames to 10, eleven frames count it down to -1 before decay
        // starts. From then on, each frame floors amplitude to 90%, e.g. 1000 → 900 → 810.
        if (holdFrames < 0) {
            amplitude = (int) Math.floor(amplitude * 0.9);
        } else {
            holdFrames--;
        }

		// Requesting another draw from inside onDraw keeps the animation running on every frame.
		invalidate();
	}

    /**
     * Frames left before decay resumes. It stays at -1 while decay is running.
     */
    int holdFrames = 0;

    /**
     * Only raises the level. A smaller value is ignored and the decay in onDraw handles the drop,
     * so each peak stays up for the hold period.
     */
    public final void setAmplitude(int amp) {
        if (amp > amplitude) {
            amplitude = amp;
            holdFrames = 10;
        }
    }

    /**
     * Maps theme index 1–5 to that theme's reply colour and any other index to the default header
     * colour. The activity instance must exist, since resources are read through it.
     */
    public static int getTextColor() {
        //Setting for Voice Bubble
        final int newTheme = Common.getInstance().getThemeIndex();
        int textColor;

        switch (newTheme) {
            case 1:
                //theme1
                textColor = HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.theme_metallic_replies);
                break;
            case 2:
                //theme2
                textColor = HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.theme_soft_replies);
                break;
            case 3:
                //theme3
                textColor = HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.theme_clean_replies);
                break;
            case 4:
                //theme4
                textColor = HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.theme_fresh_replies);
                break;
            case 5:
                //theme5
                textColor = HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.theme_dark_replies);
                break;
            default:
                //default
                textColor = HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.text_header_blue);
        }
        return textColor;
    }

}
