/*
 * Registers with the Aladin viewer as a position observer and, each time the reticle moves,
 * measures the flux of a source on the displayed image. exec subscribes once and opens the
 * settings frame. position then converts the sky coordinates to pixels, reads three radii from the
 * frame, draws the circles and writes the results into the frame's labels. The sky level is the
 * median of the pixels in the ring between the inner and outer radii, and it is subtracted from
 * every pixel inside the aperture.
 */
import cds.aladin.AladinData;
import cds.aladin.AladinException;
import cds.aladin.AladinPlugin;
import cds.tools.VOApp;
import cds.tools.VOObserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AperturePhotometryPlugin extends AladinPlugin implements VOObserver {

	/**
	 * Default radii in pixels, used both as the text fields' initial values and as fallbacks when
	 * a field cannot be parsed.
	 */
	static int APERTURE = 5;
	static int INNER = 10;
	static int OUTER = 20;

	static final Color APERTURE_COLOR = Color.green;
	static final Color INNER_COLOR = Color.blue;
	static final Color OUTER_COLOR = Color.red;

	/**
	 * Keeps the observer from being added again on later exec calls.
	 */
	boolean mustRegister = true;

	/**
	 * Name of the overlay plane holding the last drawn circles, or null when nothing is waiting to
	 * be removed.
	 */
	private String planeToRemove;

  private FramePhot framePhot;


  public String menu() {
    return "Aperture photometry";
  }
  public String description() {
    return "This plugin computes aperture photometry for the reticle position";
  }
  public String scriptCommand() {
    return "aper_phot";
  }
  public String author() {
    return "Alex Sample";
  }
  public String category() {
    return "Prototype";
  }

  public void exec() {
 
		if( mustRegister ) {
			aladin.addObserver(this, VOApp.POSITION);
			mustRegister = false;
		}
		showFrame();
  }

  private void showFrame() {
    // The frame is created on first use and reused afterwards, so the typed radii survive between
    // openings.
    if( framePhot==null ) framePhot = new FramePhot(this);
    framePhot.setVisible(true);
    framePhot.toFront();
  }

	/**
	 * Only sky positions are acted on; pixel callbacks are ignored.
	 */
	public void pixel(double x){
	}

	public void position(double ra, double dec){
		try {
			AladinData ad = null;
			try {
				ad = aladin.getAladinImage();
			}
			catch(AladinException e){
				// no image displayed, forget it
				return;
			}

			double[] xy = ad.getXY(ra, dec);

			// The 0.5 shift followed by an int cast, which truncates toward zero, maps 12.7 to 12
			// and 13.4 to 12.
			int x = (int)(xy[0]-0.5);
			int y = (int)(xy[1]-0.5);

			framePhot.reticlePosLabel.setText("x="+x + " y="+y);

			// if needed, we remove previous overlay Aladin created by previous aperture photometry
			if( planeToRemove!=null ) {
				// The plane name is quoted so that names containing spaces stay a single argument.
				aladin.execCommand("rm \""+planeToRemove+"\"");
				planeToRemove = null;
			}      

			int apertureRadius = APERTURE;
			int innerRadius = INNER;
			int outerRadius = OUTER;

			// Each radius keeps its default until its own field parses, and on failure the values
			// reached so far are written back: aperture "7" with inner "abc" shows 7, 10 and 20.
			try {
				apertureRadius = Integer.parseInt(framePhot.apertureTF.getText());
				innerRadius = Integer.parseInt(framePhot.innerSkyTF.getText());
				outerRadius = Integer.parseInt(framePhot.outerSkyTF.getText());
				// An inner sky radius larger than the outer one is handled the same way as an
				// unparsable inner field: both sky radii fall back to defaults.
				if( innerRadius>outerRadius ) { innerRadius = INNER; outerRadius = OUTER; throw new NumberFormatException(); }
			}
			catch(NumberFormatException e) {
				framePhot.apertureTF.setText(apertureRadius+"");
				framePhot.innerSkyTF.setText(innerRadius+"");
				framePhot.outerSkyTF.setText(outerRadius+"");
			}

			// display aperture circles
			aladin.execCommand("draw mode(XY)");
			// The circles are drawn in XY mode, so their centers use the pixel x and y computed
			// above.
			aladin.execCommand("draw circle("+x+","+y+","+apertureRadius+")");
			aladin.execCommand("draw mode(XY)");
			aladin.execCommand("draw circle("+x+","+y+","+innerRadius+")");
			aladin.execCommand("draw circle("+x+","+y+","+outerRadius+")");

			// compute value at clicked position
			int width = ad.getWidth();
			int height = ad.getHeight();
			byte[] buf = ad.seeCodedPixels();
			int bitpix = ad.getFitsBitPix();
			double fitsBzero = ad.getFitsBzero();
			double fitsBscale = ad.getFitsBscale();

			// Pixels are stored row by row, so with width 100 the pixel x=3, y=2 is at index 203;
			// the bounds test keeps the index inside the buffer.
			if( x>=0 && x<width && y>=0 && y<height ) System.out.println("flux at clicked position : "+(AladinData.CodedPixelsToDouble(buf,bitpix, y*width+x)*fitsBscale+fitsBzero));

			// remember the overlay plane holding the circles, to remove it next time
			String[] planeList = aladin.getAladinStack(); 
			if( planeList!=null && planeList.length>0 ) {
				// The stack is scanned from its last entry backwards, and the first overlay plane
				// found is taken as the one holding the new circles.
				for( int i=planeList.length-1; i>=0; i--) {
					String planeName = planeList[i];
					AladinData plane = aladin.getAladinData(planeName);
					if( plane.getPlaneType().startsWith("Overlay") ) {
						planeToRemove = planeName;
						break;
					}
				}
			}

			// Shows between 2 and 6 decimals and always prints the separator.
			DecimalFormat df2 = new DecimalFormat();
			df2.setMaximumFractionDigits(6);
			df2.setMinimumFractionDigits(2);
			df2.setDecimalSeparatorAlwaysShown(true);

			// compute background flux
			double bkgdFlux = computeBkgdFlux(ad, x, y, innerRadius, outerRadius);

			framePhot.skyLevelLabel.setText(df2.format(bkgdFlux));

			// compute flux within aperture circle, with background subtracted
			double flux = computeFlux(ad, x, y, 0, apertureRadius, bkgdFlux);
			framePhot.countLabel.setText(df2.format(flux));
		}
		catch(AladinException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sums the pixels whose distance d from (xc,yc) satisfies innerRadius <= d <= outerRadius,
	 * less bkgdFlux for each one; position passes 0 so the whole disk counts.
	 */
	public double computeFlux(AladinData ad, int xc, int yc, int innerRadius, int outerRadius, double bkgdFlux) {
		double flux = 0;

		try {
			int width = ad.getWidth();
			int height = ad.getHeight();
			byte[] buf = ad.seeCodedPixels();
			int bitpix = ad.getFitsBitPix();
			double fitsBzero = ad.getFitsBzero();
			double fitsBscale = ad.getFitsBscale();	

			int i,j,x,y;
			// The square spans x from xc-half to xc+half-1 and y from yc+half down to yc-half+1;
			// with radius 5 that is xc-6..xc+5, which still covers every pixel within distance 5.
			int half = outerRadius+1;

			for( j=0, y=yc+half; j<half*2; j++, y-- ) {
				for( i=0, x=xc-half; i<half*2; i++, x++) {
					double pixelDist = computeDist(xc,yc,x,y);
					// check whether pixel is "inside" aperture or in the sky
					if( pixelDist>outerRadius || pixelDist<innerRadius ) continue;
					// Pixels off the image are skipped, so near an edge only the visible part of
					// the circle is counted.
					if( x<0 || x>=width || y<0 || y>=height ) continue;

					// The background is removed per pixel, so the total equals the raw sum minus
					// the pixel count times bkgdFlux.
					flux += AladinData.CodedPixelsToDouble(buf,bitpix, y*width+x) * fitsBscale + fitsBzero - bkgdFlux;
				}
			}
		}
		catch(AladinException e) {
			e.printStackTrace();
		}
		// If reading the image fails part way through, the sum gathered so far is returned.
		return flux;
	}


	/**
	 * Collects the scaled values of the pixels in the ring between innerRadius and outerRadius,
	 * using the same square scan and edge rule as computeFlux, and returns their median.
	 */
	public double computeBkgdFlux(AladinData ad, int xc, int yc, int innerRadius, int outerRadius) {
		Vector v = new Vector();

		try {
			int width = ad.getWidth();
			int height = ad.getHeight();
			byte[] buf = ad.seeCodedPixels();
			int bitpix = ad.getFitsBitPix();
			double fitsBzero = ad.getFitsBzero();
			double fitsBscale = ad.getFitsBscale();	

			int i,j,x,y;
			int half = outerRadius+1;

			for( j=0, y=yc+half; j<half*2; j++, y-- ) {
				for( i=0, x=xc-half; i<half*2; i++, x++) {
					double pixelDist = computeDist(xc,yc,x,y);
					// check whether pixel is "inside" aperture or in the sky
					if( pixelDist>outerRadius || pixelDist<innerRadius ) continue;
					if( x<0 || x>=width || y<0 || y>=height ) continue;

					double flux = (AladinData.CodedPixelsToDouble(buf,bitpix, y*width+x)*fitsBscale) + fitsBzero;
					v.addElement(new Double(flux));
				}
			}
		}
		catch(AladinException e) {
			e.printStackTrace();
		}

		// we go for the median value
		Double[] tabFlux = new Double[v.size()];
		v.copyInto(tabFlux);
		Arrays.sort(tabFlux);

		// With an even count, the upper of the two middle values is taken, so 6 samples give index
		// 3. A ring wholly outside the image has no median.
		return tabFlux.length==0 ? Double.NaN : tabFlux[tabFlux.length/2];
	}

	/**
	 * Euclidean distance between two pixel positions, compared with the radii as real numbers.
	 */
	private double computeDist(int x1, int y1, int x2, int y2) {
		return Math.sqrt(Math.pow(x1-x2, 2)+Math.pow(y1-y2,2));
	}

	/**
	 * Settings and results window; position reads its text fields and writes its labels directly.
	 */
	static class FramePhot extends JFrame {

		JLabel reticlePosLabel;
		JTextField apertureTF, innerSkyTF, outerSkyTF;
		JLabel skyLevelLabel, countLabel;
		private final AperturePhotometryPlugin owner;

		FramePhot(AperturePhotometryPlugin owner) {
			super("Aperture photometry");
			this.owner = owner;
			buildFrame();
		}

    void buildFrame() {
      // Labels and fields are laid out in two-column grids, with the inputs on the left and the
      // results in the center.
      getContentPane().setLayout(new BorderLayout());

      // WEST PANEL
      JPanel p1 = new JPanel(new GridLayout(0,2));
      p1.add(new JLabel("Reticle position")); 
      reticlePosLabel = new JLabel("x=\ty=");
      p1.add(reticlePosLabel);
      p1.add(new JLabel("Aperture radius"));
			apertureTF = new JTextField(APERTURE+"");
      p1.add(apertureTF);  

      p1.add(new JLabel("Inner sky radius"));
			innerSkyTF = new JTextField(INNER+""); 
      p1.add(innerSkyTF);

      p1.add(new JLabel("Outer sky radius"));
			outerSkyTF = new JTextField(OUTER+""); 
      p1.add(outerSkyTF);

      p1.setBorder(BorderFactory.createEtchedBorder());
      getContentPane().add(p1, BorderLayout.WEST);

      // CENTER PANEL
      JPanel p2 = new JPanel(new GridLayout(0,2));
      p2.add(new JLabel("Sky level: ")); skyLevelLabel = new JLabel();
      p2.add(skyLevelLabel);
      p2.add(new JLabel("Object counts:   ")); countLabel = new JLabel();
      p2.add(countLabel);

      p2.setBorder(BorderFactory.createEtchedBorder());
      getContentPane().add(p2, BorderLayout.CENTER);

      // pack sizes the window to fit its grids.
      pack();
    }
  }
}
