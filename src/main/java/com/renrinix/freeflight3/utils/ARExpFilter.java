package com.renrinix.freeflight3.utils;

/**
 * ARExpFilter class is used to filter stick input data to emulate exponential
 * response. It uses quadratic Bezier interpolation with a single control point
 * to provide fast response, adjustable by the user input.
 *
 */
public class ARExpFilter extends AxisFilter{
	private final static String filterTag = "ARXF";
	private final static String filterSeparator = ";";
	/**
	 * -1 is out of range, so a filter stays invalid until setCoeffs accepts valid values.
	 */
	private float CPx = -1;
	private float CPy = -1;
	
	private boolean valid;
	/**
	 * Public constructor
	 * @param filterName String useful for debugging
	 * @param CPx Value of the x coordinate of the control point (between 0 and 1)
	 * @param CPy Value of the y coordinate of the control point (between 0 and 1)
	 */
	public ARExpFilter(String filterName, float CPx, float CPy) {
		super(filterName);
		setCoeffs(CPx, CPy);
	}

	/**
	 * Get the x value of the control point (between 0 and 1)
	 * @return x value of the control point
	 */
	public float getCPx() {
		return CPx;
	}

	/**
	 * Get the y value of the control point (between 0 and 1)
	 * @return y value of the control point
	 */
	public float getCPy() {
		return CPy;
	}

	/**
	 * Check if the filter is valid. A filter is only valid if the coordinates
	 * of the control point are within the correct bounds 
	 * @return true if the filter is valid. False otherwise
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Set the coordinates of the control point
	 * @param initialCPx Value of the x coordinate of the control point (between 0 and 1)
	 * @param initialCPy Value of the y coordinate of the control point (between 0 and 1)
	 */
	public void setCoeffs(float initialCPx, float initialCPy) {
		this.CPx = initialCPx;
		this.CPy = initialCPy;
		// Out-of-range coordinates are still stored; they only mark the filter invalid, which
		// makes filterAxis pass values through.
		valid = !(CPx < 0.0f || CPx > 1.0f || CPy < 0.0f || CPy > 1.0f);
	}

	/**
	 * Generates a String representing the filter that can be stored for further
     * use (e.g. persistence in settings)
	 * @return String representation of the filter
	 */
	@Override
	public String toSaveString() {
		return generateSaveString(this.CPx, this.CPy);
	}

	/**
	 * Static method to convert a given pair of coordinates into a
	 * String that could represent the associated exponential filter
	 * @param CPx Value of the x coordinate of the control point (between 0 and 1)
	 * @param CPy Value of the y coordinate of the control point (between 0 and 1)
	 * @return String that represents the filter
	 */
	public static String generateSaveString(float CPx, float CPy) {
		// Format is tag;x;y, for example CPx 0.3 and CPy 0.7 give "ARXF;0.3;0.7".
		return filterTag + filterSeparator + CPx + filterSeparator + CPy;
	}

	/**
	 * Static method to convert a String representation a filter into an
     * ARExpFilter
	 * @param source String representing the required filter
	 * @return {@link ARExpFilter} or null if the source is not valid
	 */
	public static ARExpFilter fromString(String source) {
		ARExpFilter ret = null;
		// A null source throws here; extra fields, a wrong tag, bad numbers or out-of-range points
		// all give null.
		String[] src = source.split(filterSeparator);
		if (src.length == 3 && src[0].equals(filterTag)) {
			try {
				ret = new ARExpFilter(filterTag,
									  Float.parseFloat(src[1]),
									  Float.parseFloat(src[2]));
				if (!ret.isValid()) {
					ret = null;
				}
			} catch (NumberFormatException ignored){}
		}

		return ret;
	}
	
	/**
	 * This method does the filtering of the input value. If the filter is
	 * not valid, the passed value is returned unchanged
	 */
	@Override
	public float filterAxis(float initialValue) {
		float ret = initialValue;
		if (valid) {
			float absx, absy;
			boolean positive;
		
			// The curve is applied to the magnitude and the sign restored, so the response is
			// symmetric about zero.
			if (initialValue >= 0) {
				positive = true;
			} else {
				positive = false;
			}

			absx = Math.abs(initialValue);
			
			// Get the value of the interpolation, using the simpler forms
			// for the linear and symmetric control point cases
			if (CPx == CPy) {
				// A control point on the diagonal makes the curve the straight line y = x.
				absy = absx;
			} else if (CPx == 0.5f) {
				// At CPx 0.5 the Bezier parameter equals x, so y = x^2 + 2x(1-x)CPy; for x 0.5 and
				// CPy 0.25 this gives 0.5.
				absy = absx*absx + 2.0f*absx*(1.0f-absx)*CPy;
			} else {
				double t;
				// Solves x(t) = absx for t, which the 0.5 branch avoids because the denominator
				// would be zero.
				t = (Math.sqrt(CPx*CPx + absx*(1.0f-2.0f*CPx)) -
						CPx)/(1.0f-2.0f*CPx);
				absy = (float) (t*t + 2.0f*t*(1.0f-t)*CPy);
			}

			if (positive) {
				ret = absy;
			} else {
				ret = -absy;
			}
		}
		return ret;
	}
}
