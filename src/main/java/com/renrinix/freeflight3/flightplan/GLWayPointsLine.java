/*
 * Draws one flight plan segment between two way points as a GL line whose two ends are colored by
 * altitude, plus two optional markers placed at 35% and 65% along it. The constructor builds the
 * line from the way points' positions and colors. It creates the two markers only when both
 * bitmaps are given, and every later marker update, draw and resource call is guarded by that
 * array being non-null. The update methods move the line first, then recompute the markers'
 * positions, colors and yaw from the same pair of way points. Resource creation, update and
 * deletion go to the line and the markers together.
 */
package com.renrinix.freeflight3.flightplan;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.IGLResources;
import com.renrinix.freeflight3.engine3d.objects.GLLine;
import com.renrinix.freeflight3.engine3d.objects.GLObject3D;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;

public class GLWayPointsLine extends GLObject3D implements IGLResources, IGLFlightPlanObject
{
	/**
	 * Fractions along the segment where the two markers sit; they also weight the color and yaw
	 * interpolation. With start x 0 and end x 10, the markers land at x 3.5 and 6.5.
	 */
	private static final float INTERMEDIATE_POS_1 = 0.35f;
	private static final float INTERMEDIATE_POS_2 = 0.65f;
	private final static String TAG = GLWayPointsLine.class.getSimpleName();

	private final GLLine mLine;
	/**
	 * Either null, when a bitmap was missing at construction, or exactly two markers; it is never
	 * reassigned after the constructor.
	 */
	private final GLIntermediatePoint[] mIntermediatePoints;

	@NonNull
	private GLWayPoint mStartWayPoint;
	@NonNull
	private GLWayPoint mEndWayPoint;
	/**
	 * Fixed marker and arrow colors; while both are set they override the gradient colors computed
	 * in updateIntermediatePointsColors.
	 */
	private float[] mIntermediatePointsColor = null;
	private float[] mIntermediateArrowsColor = null;

	public GLWayPointsLine(@NonNull GLShader lineShader, @NonNull GLShader intermediatePointsShader, @Nullable Bitmap centerBitmap, @Nullable Bitmap arrowBitmap, @NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint, float densityFactor, float wpMinAltitude, float wpMaxAltitude)
	{
		mLine = new GLLine(lineShader, FlightPlanConstants.LINE_SIZE * densityFactor, getLineCords(startWayPoint, endWayPoint), getSegmentColors(startWayPoint, endWayPoint, wpMinAltitude, wpMaxAltitude));

		if (centerBitmap != null && arrowBitmap != null)
		{
			mIntermediatePoints = new GLIntermediatePoint[2];
			mIntermediatePoints[0] = new GLIntermediatePoint(FlightPlanConstants.INTERMEDIATE_POINT_SIZE * densityFactor, intermediatePointsShader, centerBitmap, arrowBitmap);
			mIntermediatePoints[1] = new GLIntermediatePoint(FlightPlanConstants.INTERMEDIATE_POINT_SIZE * densityFactor, intermediatePointsShader, centerBitmap, arrowBitmap);

			FlightPlanPoi startWayPointPoi = startWayPoint.getWayPoint().getPoi();
			FlightPlanPoi endWayPointPoi = endWayPoint.getWayPoint().getPoi();
			// When both way points reference POIs with the same index, the markers take that POI's
			// color instead of the line gradient.
			if (startWayPointPoi != null && endWayPointPoi != null && startWayPointPoi.getIndex() == endWayPointPoi.getIndex())
			{
				mIntermediatePointsColor = mIntermediateArrowsColor = GLPoi.getPoiGlColor(startWayPointPoi);
			}
			// Runs after the fixed colors are chosen, so the first color pass already uses them.
			updateIntermediatePoints(startWayPoint, endWayPoint);
		}
		else
		{
			mIntermediatePoints = null;
		}

		mStartWayPoint = startWayPoint;
		mEndWayPoint = endWayPoint;
	}

	public GLLine getLine()
	{
		return mLine;
	}

	public void setShader(@NonNull GLShader lineShader, @NonNull GLShader objectShader)
	{
		mLine.setShader(lineShader);

		if (mIntermediatePoints != null)
		{
			mIntermediatePoints[0].setShader(objectShader);
			mIntermediatePoints[1].setShader(objectShader);
		}
	}
	
	/**
	 * Recomputes the end colors from each way point's altitude within the min/max range, moves
	 * both vertices, refreshes the markers and stores the new way points, which
	 * areIntermediatePointsDisplayed reads.
	 */
	public void updateWayPoints(@NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint, float wpMinAltitude, float wpMaxAltitude)
	{
		float[] startWayPointColor = GLWayPoint.getColorComposantOfWayPoint(startWayPoint.getWayPoint().getAltitude(), wpMinAltitude, wpMaxAltitude);
		float[] endWayPointColor = GLWayPoint.getColorComposantOfWayPoint(endWayPoint.getWayPoint().getAltitude(), wpMinAltitude, wpMaxAltitude);
		mLine.setColors(startWayPointColor[0], startWayPointColor[1], startWayPointColor[2], 1f, endWayPointColor[0], endWayPointColor[1], endWayPointColor[2], 1f);
		mLine.setVerticesCoords(startWayPoint.getPosX(), startWayPoint.getPosY(), startWayPoint.getPosZ(), endWayPoint.getPosX(), endWayPoint.getPosY(), endWayPoint.getPosZ());
		updateIntermediatePoints(startWayPoint, endWayPoint);

		mStartWayPoint = startWayPoint;
		mEndWayPoint = endWayPoint;
	}

	/**
	 * Moves only the geometry; the colors and the stored way points stay as they were.
	 */
	public void updateWayPointsCords(@NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint)
	{
		// Both vertices are lowered by 0.1 on Z, as in getLineCords.
		mLine.setVerticesCoords(startWayPoint.getPosX(), startWayPoint.getPosY(), startWayPoint.getPosZ() - 0.1f,
				endWayPoint.getPosX(), endWayPoint.getPosY(), endWayPoint.getPosZ() - 0.1f);
		if (mIntermediatePoints != null)
		{
			updateIntermediatePointsCords(startWayPoint, endWayPoint);
			updateIntermediatePointsYaw(startWayPoint, endWayPoint);
		}
	}

	private void updateIntermediatePoints(@NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint)
	{
		if (mIntermediatePoints != null)
		{
			updateIntermediatePointsCords(startWayPoint, endWayPoint);
			updateIntermediatePointsColors();
			updateIntermediatePointsYaw(startWayPoint, endWayPoint);
		}
	}

	private void updateIntermediatePointsCords(@NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint)
	{
		// Direction from start to end; each marker position is the start plus this vector scaled
		// by that marker's fraction.
		final float[] lineVector = new float[] {
				endWayPoint.getPosX() - startWayPoint.getPosX(),
				endWayPoint.getPosY() - startWayPoint.getPosY(),
				endWayPoint.getPosZ() - startWayPoint.getPosZ()
		};
		mIntermediatePoints[0].setPosition(
				startWayPoint.getPosX() + lineVector[0] * INTERMEDIATE_POS_1,
				startWayPoint.getPosY() + lineVector[1] * INTERMEDIATE_POS_1,
				startWayPoint.getPosZ() + lineVector[2] * INTERMEDIATE_POS_1
		);
		mIntermediatePoints[1].setPosition(
				startWayPoint.getPosX() + lineVector[0] * INTERMEDIATE_POS_2,
				startWayPoint.getPosY() + lineVector[1] * INTERMEDIATE_POS_2,
				startWayPoint.getPosZ() + lineVector[2] * INTERMEDIATE_POS_2
		);
	}

	private void updateIntermediatePointsColors()
	{
		// Fixed colors win only when both are non-null; if only one is set, the gradient is used.
		if (mIntermediatePointsColor != null && mIntermediateArrowsColor != null)
		{
			mIntermediatePoints[0].setColor(mIntermediatePointsColor, mIntermediateArrowsColor);
			mIntermediatePoints[1].setColor(mIntermediatePointsColor, mIntermediateArrowsColor);
		}
		else
		{
			// Colors are laid out as built by getSegmentColors, with start RGBA at 0-3 and end
			// RGBA at 4-7. Each marker gets the start color moved by its fraction toward the end
			// color, fully opaque, with white arrows.
			final float[] lineColors = mLine.getColors();
			final float[] colorVector = new float[] {
				lineColors[4] - lineColors[0],
				lineColors[5] - lineColors[1],
				lineColors[6] - lineColors[2]
			};
			final float[] firstIntermediatePointColor= new float[] {
					lineColors[0] + colorVector[0] * INTERMEDIATE_POS_1,
					lineColors[1] + colorVector[1] * INTERMEDIATE_POS_1,
					lineColors[2] + colorVector[2] * INTERMEDIATE_POS_1,
					1.f
			};
			final float[] secondIntermediatePointColor= new float[] {
					lineColors[0] + colorVector[0] * INTERMEDIATE_POS_2,
					lineColors[1] + colorVector[1] * INTERMEDIATE_POS_2,
					lineColors[2] + colorVector[2] * INTERMEDIATE_POS_2,
					1.f
			};
			mIntermediatePoints[0].setColor(firstIntermediatePointColor, FlightPlanConstants.GL_WHITE_COLOR);
			mIntermediatePoints[1].setColor(secondIntermediatePointColor, FlightPlanConstants.GL_WHITE_COLOR);
		}
	}

	/**
	 * Interpolates each marker's yaw between the two way points' yaws, going the shorter way
	 * round.
	 */
	private void updateIntermediatePointsYaw(@NonNull final GLWayPoint startWayPoint, @NonNull final GLWayPoint endWayPoint)
	{
		final float startWayPointYaw = startWayPoint.getWayPoint().getYaw();
		final float endWayPointYaw = endWayPoint.getWayPoint().getYaw();
		float angleDiff = endWayPointYaw - startWayPointYaw;
		// A difference beyond ±180 is wrapped by 360. Start 350 and end 10 give -340, which
		// becomes 20, so the markers get yaws 357 and 363 instead of turning the long way.
		if (angleDiff < - 180.f || angleDiff > 180.f)
		{
			if (angleDiff < 0)
				angleDiff += 360;
			else
				angleDiff -= 360.f;
		}
		// Intermediate point 1
		mIntermediatePoints[0].setCameraRotationInfo(startWayPoint.getCameraTilt(), startWayPoint.getCameraBearing());
		mIntermediatePoints[0].setYaw(startWayPointYaw + INTERMEDIATE_POS_1 * angleDiff);

		// Intermediate point 2
		mIntermediatePoints[1].setCameraRotationInfo(endWayPoint.getCameraTilt(), endWayPoint.getCameraBearing());
		// This marker takes its camera tilt and bearing from the end way point, while the first
		// marker takes them from the start way point.
		mIntermediatePoints[1].setYaw(startWayPointYaw + INTERMEDIATE_POS_2 * angleDiff);
	}

	/**
	 * Bitmaps are replaced only when this line has markers and both new bitmaps are non-null;
	 * otherwise the call does nothing, and markers are never created here.
	 */
	public void updateBitmaps(Bitmap centerBitmap, Bitmap arrowBitmap)
	{
		if (mIntermediatePoints != null && centerBitmap != null && arrowBitmap != null)
		{
			mIntermediatePoints[0].updateBitmaps(centerBitmap, arrowBitmap);
			mIntermediatePoints[1].updateBitmaps(centerBitmap, arrowBitmap);
		}
	}

	/**
	 * Takes over the other line's end vertex position and color and its end way point, keeping
	 * this line's start; marker positions, colors and yaw are left as they were.
	 */
	public void copySecondVertexAttributes(@NonNull GLWayPointsLine wayPointsLine)
	{
		final GLLine line = wayPointsLine.getLine();
		mLine.setSecondVertexCoords(line.getSecondVertexX(), line.getSecondVertexY(), line.getSecondVertexZ());
		mLine.setSecondVertexColor(line.getSecondVertexR(), line.getSecondVertexG(), line.getSecondVertexB(), line.getSecondVertexAlpha());
		mEndWayPoint = wayPointsLine.mEndWayPoint;
	}

	@Override
	public void draw(float[] vpMatrix, float[] viewMatrix, float[] projectionMatrix)
	{
		if (areResourcesCreated())
		{
			mLine.draw(vpMatrix, viewMatrix, projectionMatrix);
			// Nothing is drawn until all resources exist; the markers are drawn after the line,
			// and only when areIntermediatePointsDisplayed holds.
			if (mIntermediatePoints != null && areIntermediatePointsDisplayed())
			{
				mIntermediatePoints[0].draw(vpMatrix, viewMatrix, projectionMatrix);
				mIntermediatePoints[1].draw(vpMatrix, viewMatrix, projectionMatrix);
			}
		}
	}

	@Override
	public boolean createGLResources(Resources res)
	{
		mLine.createGLResources(res);

		if (mIntermediatePoints != null)
		{
			mIntermediatePoints[0].createGLResources(res);
			mIntermediatePoints[1].createGLResources(res);
		}
		
		// Always reports success; readiness is checked through areResourcesCreated instead.
		return true;
	}

	@Override
	public void updateResources(Resources res)
	{
		mLine.updateResources(res);

		if (mIntermediatePoints != null)
		{
			mIntermediatePoints[0].updateResources(res);
			mIntermediatePoints[1].updateResources(res);
		}
	}

	@Override
	public void deleteGLResources()
	{
		mLine.deleteGLResources();
		
		if (mIntermediatePoints != null)
		{
			mIntermediatePoints[0].deleteGLResources();
			mIntermediatePoints[1].deleteGLResources();
		}
	}

	@Override
	public boolean areResourcesCreated()
	{
		// Ready once the line and, if present, both markers have their resources; a line without
		// markers needs only its own.
		return mLine.areResourcesCreated() && (mIntermediatePoints == null || mIntermediatePoints[0].areResourcesCreated() && mIntermediatePoints[1].areResourcesCreated());
	}

	@Override
	public void markResourcesCreated(boolean value)
	{
		/* Not used by this object. */
	}

	/**
	 * True in continue mode, or when the start and end way points hold the same non-null POI
	 * instance.
	 */
	public boolean areIntermediatePointsDisplayed()
	{
		return mStartWayPoint.getWayPoint().isContinueMode() || (mStartWayPoint.getWayPoint().getPoi() != null && mStartWayPoint.getWayPoint().getPoi() == mEndWayPoint.getWayPoint().getPoi());
	}

	/**
	 * Passing null for either argument returns the markers to gradient colors; the refresh happens
	 * right away when markers exist.
	 */
	public void setIntermediatePointsColor(@Nullable float[] intermediatePointsColor, @Nullable float[] intermediateArrowsColor)
	{
		mIntermediatePointsColor = intermediatePointsColor;
		mIntermediateArrowsColor = intermediateArrowsColor;
		if (mIntermediatePoints != null)
			updateIntermediatePointsColors();
	}

	@NonNull
	private float[] getLineCords(@NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint)
	{
		final float[] lineCoords = new float[6];
		lineCoords[0] = startWayPoint.getPosX();
		lineCoords[1] = startWayPoint.getPosY();
		// Z is lowered by 0.1 at both ends; the six values are start x, y, z, then end x, y, z.
		lineCoords[2] = startWayPoint.getPosZ() - 0.1f;
		lineCoords[3] = endWayPoint.getPosX();
		lineCoords[4] = endWayPoint.getPosY();
		lineCoords[5] = endWayPoint.getPosZ() - 0.1f;

		return lineCoords;
	}

	@NonNull
	private float[] getSegmentColors(@NonNull GLWayPoint startWayPoint, @NonNull GLWayPoint endWayPoint, float wpMinAltitude, float wpMaxAltitude)
	{
		final int startWayPointColor = GLWayPoint.getWayPointColor(startWayPoint.getWayPoint().getAltitude(), wpMinAltitude, wpMaxAltitude);
		final int endWayPointColor = GLWayPoint.getWayPointColor(endWayPoint.getWayPoint().getAltitude(), wpMinAltitude, wpMaxAltitude);
		final float[] segmentColor = new float[8];
		// Channels of the altitude-based color ints are scaled to 0..1, so 255 becomes 1.0 and 128
		// about 0.502; alpha is fixed at 1 for both ends.
		segmentColor[0] = Color.red(startWayPointColor) / 255.f;
		segmentColor[1] = Color.green(startWayPointColor) / 255.f;
		segmentColor[2] = Color.blue(startWayPointColor) / 255.f;
		segmentColor[3] = 1.f;
		segmentColor[4] = Color.red(endWayPointColor) / 255.f;
		segmentColor[5] = Color.green(endWayPointColor) / 255.f;
		segmentColor[6] = Color.blue(endWayPointColor) / 255.f;
		segmentColor[7] = 1.f;

		return segmentColor;
	}

	@Override
	public float getYCorrection()
	{
		// No vertical correction is kept: the getter returns 0 and the setter ignores its
		// argument.
		return 0;
	}

	@Override
	public void setYCorrection(float yCorrection)
	{
	}

	public GLWayPoint getStartWayPoint()
	{
		return mStartWayPoint;
	}
}
