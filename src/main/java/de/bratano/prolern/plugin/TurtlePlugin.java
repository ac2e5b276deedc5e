/*
 * Implements the remote plugin interface as a turtle-graphics interpreter plus a read-only browser
 * over bundled program assets. exec parses German text commands that move or turn the turtle,
 * raise or lower the pen, pick a colour or set delays; each move appends to the way and pens
 * lists. Moves and turns set repaintOutstanding, which hasUpdate reports and getImage clears while
 * rendering the path and turtle into a PNG. reset must run before drawing or querying, since init
 * creates the position, lists and paints. list and getContent read text files below the Programme
 * asset folder.
 */
package de.bratano.prolern.plugin;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TurtlePlugin extends IProlernPlugin.Stub {

    private static final String ROOTDIR = "Programme/";
 
    private static final String TAG = "ProLernTurtlePlugin";
	
	private int lastWidth = 0;
	private int lastHeight = 0;
	
	private AssetManager assetMgr;
	
	public TurtlePlugin(AssetManager assetMgr) {
	   this.assetMgr = assetMgr;
	}
	
	@Override
	public String getPluginName() throws RemoteException {
		return "Turtle Plugin v1.1";
	}

	@Override
	public int reset() {
		// Discards the drawing and puts the turtle at the origin, heading up, with a lowered black
		// pen and no step delay. It then flags a repaint so that the cleared image is fetched.
		init();
		repaintOutstanding = true;
		return 0;
	}

	@Override
	public boolean hasUpdate() throws RemoteException {
		return repaintOutstanding;
	}

	@Override
	public int exec(String[] responseString, String command, String[] params) throws RemoteException {
		int rc = 0;
		StringBuilder response = new StringBuilder();

		if (command == null) {
			return -1;
		}

		// A fixed German locale keeps the matching independent of the device locale. Every command
		// except STIFTHOCH and STIFTRUNTER reads params[0].
		command = command.toUpperCase(java.util.Locale.GERMAN); 
		
		if ("GEHE".equals(command)) {
			float dist = toFloat(params[0]);
			cmdGehe(dist);
		} else if("STIFTHOCH".equals(command)) {
			cmdStiftHoch();
		} else if("STIFTRUNTER".equals(command)) {
			cmdStiftRunter();
		} else if ("STIFTFARBE".equals(command)){
			// A numeric argument is a colour index, truncated after parsing, so "2,7" selects 2
			// (ORANGE). Any other text is looked up as a colour name.
			if(isNumber(params[0])){
				cmdStiftFarbe((int) toFloat(params[0]));
			} else {
				cmdStiftFarbe(params[0]);
			}
		} else if ("DREHERECHTS".equals(command)){
			float degree = toFloat(params[0]);
			cmdDreheRechts(degree);
		} else if ("DREHELINKS".equals(command)){
			float degree = toFloat(params[0]);
			cmdDreheLinks(degree);
		} else if ("SCHRITTDAUER".equals(command)){
			float seconds = toFloat(params[0]);
			cmdSchrittDauer(seconds);
		} else if ("WARTE".equals(command)){
			float seconds = toFloat(params[0]);
			cmdWarte(seconds);
		} else {
			// An unknown command returns -1 and a message naming it. A null command returns -1
			// without any message.
			rc = -1;
			response.append("[EXT: unbekanntes Kommando '").append(command).append("']");
		}
		// responseString[0] is written only when there is a message, so successful commands leave
		// the caller's array untouched.
		if (response.length() > 0) {
			responseString[0] = response.toString();
		}
		return rc;
	}

	@Override
	public float queryNumber(String[] res, String key) throws RemoteException {
		// Keys match case-insensitively, and an unknown key yields -1. RICHTUNG is the heading in
		// degrees, FARBE the index into the colour tables, and STIFT is 1 while the pen is down.
		if ("X".equalsIgnoreCase(key)) {
			return pos.x;
		} else if ("Y".equalsIgnoreCase(key)) {
			return pos.y;
		} else if ("RICHTUNG".equalsIgnoreCase(key)) {
			return (float) direction;
		} else if("FARBE".equalsIgnoreCase(key)) {
			return colorIndex(pen);
		} else if("STIFT".equalsIgnoreCase(key)){
			return penDown ? 1 : 0;
		}
		return -1;
	}

	@Override
	public String queryWord(String[] res, String key) throws RemoteException {
		// Returns the colour name found through the pen's table index, or null for an unknown key.
		if("FARBE".equalsIgnoreCase(key)) {
			return farbNamen[colorIndex(pen)];
		} else if("STIFT".equalsIgnoreCase(key)){
			return penDown ? "UNTEN" : "OBEN";
		}
		return null;
	}

	//------------------------------------------------------------------------------
	String[] farbNamen = {"SCHWARZ", "ROT", "ORANGE", "GELB", "GRUEN",
			"ZYAN", "BLAU", "VIOLETT", "MAGENTA", "DUNKELGRAU",
			"GRAU", "HELLGRAU", "HELLROT", "HELLGRUEN", "HELLBLAU", "WEISS"};
	/**
	 * Parallel to farbNamen: one index gives both a colour's name and its ARGB value. Both command
	 * forms of STIFTFARBE resolve through these two arrays.
	 */
	int[] farbWerte = {Color.BLACK, Color.RED, 0xFFFF7000, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, 0xFFB000FF, Color.MAGENTA, Color.DKGRAY,
			Color.GRAY, Color.LTGRAY, 0xFFFF8080, 0xFF80FF80, 0xFF8080FF, Color.WHITE};

	private PointF pos;						// Turtle position
	/**
	 * Starts with the origin and gains one point per move, so it always holds one entry more than
	 * pens. The segment ending at way index i uses pens index i-1.
	 */
	private List<PointF> way;				// List of points passed
	private int pen;						// Pen color
	private List<Integer> pens;				// List of used pen colors
	private boolean penDown;				// Status of pen
	private double direction;				// Direction in degrees
	private float stepDelay;				// Delay between steps to slow down
	private Paint paint;
	private Paint textPaint;
	private Paint borderPaint;
	private Paint bgPaint;
	/**
	 * Set by reset and scheduleRepaint, read by hasUpdate and cleared by getImage, so a client can
	 * poll for changes and then fetch the image.
	 */
	private boolean repaintOutstanding;

	private void init() {
		pos = new PointF(0, 0);
		way = new ArrayList<PointF>();
		// The start point has no pen entry, so the first move creates the first segment.
		way.add(pos);
		pen = Color.BLACK;
		pens=new ArrayList<Integer>();
		penDown = true;
		direction = 0;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.RED);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.SANS_SERIF);
		textPaint.setTextSize(30);
		bgPaint = new Paint();
		bgPaint.setAntiAlias(false);
		// The background is half-transparent white and the frame half-transparent black.
		bgPaint.setColor(Color.argb(128, 255, 255, 255));
		bgPaint.setStyle(Paint.Style.FILL);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(false);
		borderPaint.setColor(Color.argb(128, 0, 0, 0));
		borderPaint.setStyle(Paint.Style.STROKE);
		stepDelay = 0;
	}
	private void resize(int width, int height) {
		lastWidth = width;
		lastHeight = height;
	}

	private Rect clip = new Rect();
	
	@Override
	public byte[] getImage(int width, int height) {
		// The flag is cleared before drawing, so a move that arrives during rendering flags a new
		// update.
		repaintOutstanding = false;
		if (width != lastWidth || height != lastHeight) {
			resize(width, height);
		}
		final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);
		final int shiftX = 0;
		final int shiftY = 0;
		clip.set(shiftX, shiftY, shiftX + width, shiftY + height);
		canvas.clipRect(clip);
		canvas.drawRect(clip, bgPaint);
		canvas.drawRect(1, shiftY, shiftX + width, shiftY + height - 1, borderPaint);
		final float centerX = shiftX + 0.5F * width;
		final float centerY = shiftY + 0.5F * height;
		// Turtle units are scaled so that 100 units reach the nearest edge. For example, at
		// 800x600 the centre is (400,300), scale is 3, and x=100 lands at pixel 700.
		final float scale = Math.min(centerX, centerY) / 100;

		// Draw way
		PointF lastPos = way.get(0);
		for (int i = 1; i < way.size(); i++) {
		    PointF curPos = way.get(i);
		    Integer pen=pens.get(i - 1);
		    // Moves made with the pen up were recorded as TRANSPARENT and leave a gap.
		    if (pen != Color.TRANSPARENT) {
		    	paint.setColor(pen);
		    	// Screen y grows downward, so turtle y is subtracted to make positive y point up.
		    	canvas.drawLine(centerX + lastPos.x * scale, centerY - lastPos.y * scale,
		    		centerX + curPos.x * scale, centerY - curPos.y * scale, paint);
		    }
		    lastPos = curPos;
		}

		// Draw turtle
		final float turtleWidth = 8;
		final float turtleHeight = 5;	// We draw the turtle as a triangle
		// The triangle's tip lies 8 units ahead along the heading. Its two back corners lie 5
		// units away at 120 and 240 degrees from the heading.
		float frontX = getDX(0) * turtleWidth * scale;
		float frontY = getDY(0) * turtleWidth * scale;
		float backX1 = getDX(120) * turtleHeight * scale;
		float backY1 = getDY(120) * turtleHeight * scale;
		float backX2 = getDX(240) * turtleHeight * scale;
		float backY2 = getDY(240) * turtleHeight * scale;
		float x0 = centerX + pos.x * scale, y0 = centerY - pos.y * scale;
		canvas.drawLine(x0 + frontX, y0 - frontY, x0 + backX1, y0 - backY1, paint);
		canvas.drawLine(x0 + backX1, y0 - backY1, x0 + backX2, y0 - backY2, paint);
		canvas.drawLine(x0 + backX2, y0 - backY2, x0 + frontX, y0 - frontY, paint);

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on the pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	//------------------------------------------------------------------------------
	private void scheduleRepaint() {
		// The SCHRITTDAUER delay is applied here, once per move or turn, blocking the calling
		// thread before the update is flagged.
		if (stepDelay > 0) {
			try {
				Thread.sleep((int) (stepDelay * 1000));
			} catch (InterruptedException e) {
			}
		}
		if (!repaintOutstanding) {
			repaintOutstanding = true;
		}
	}
	
	private void cmdStiftFarbe(int color){
		// Indices outside 0 to 15 are ignored and the pen keeps its colour.
		if(color >= 0 && color < farbWerte.length){
			pen = farbWerte[color];
		}
	}
	
	/**
	 * Linear search by exact ARGB value, returning -1 when the colour is not in the table.
	 */
	private int colorIndex(int color){
		for(int i=0; i<farbWerte.length; i++){
			if(farbWerte[i] == color){
				return i;
			}
		}
		return -1;
	}

	private void cmdStiftFarbe(String color){
		if(color != null){
			final String farbName = color.toUpperCase(java.util.Locale.GERMAN);
			for(int i=0; i<farbNamen.length; i++){
				// The comparison is case-insensitive because the name was uppercased first. For
				// example, "gruen" selects index 4.
				if(farbNamen[i].equals(farbName)) {
					cmdStiftFarbe(i);
				}
			}
		}
	}
	
	/**
	 * Tests if string is a number.
	 * @param str
	 * @return true if number
	 */
	private boolean isNumber(String str){
		// Only digits, dots, commas and minus signs pass, so a colour name always fails.
		return str.matches("[0-9.,-]+"); // allow -9 .4 3,3
	}
	
	/**
	 * Converts String to float.
	 * @param str
	 * @return float value of str
	 */
	private float toFloat(String str){
		// Accepts a decimal comma: "3,3" becomes "3.3" before parsing. Text that does not parse
		// throws NumberFormatException.
		str = str.replace(',', '.');
		return Float.parseFloat(str);
	}

	private void cmdGehe(float distance) {
		// Heading 0 moves along +y (up) and 90 moves along +x. For example, GEHE 10 at heading 90
		// from (0,0) reaches (10,0).
		final float dx = getDX(0), dy = getDY(0);
		pos = new PointF(pos.x + distance * dx, pos.y + distance * dy);
		way.add(pos);
		// Records the colour of this segment, or TRANSPARENT when the pen is up, so that pens
		// stays aligned with way.
		pens.add(penDown ? pen : Color.TRANSPARENT);
		scheduleRepaint();
	}

	private void cmdStiftHoch(){
		penDown = false;
	}
	
	private void cmdStiftRunter(){
		penDown = true;
	}

	private void cmdDreheLinks(float degree){
		cmdDreheRechts(-degree);
	}
	
	private void cmdDreheRechts(float degree){
		// The heading grows clockwise and is folded back into range. For example, 350+30=380
		// becomes 20, and 10-40=-30 becomes -30%360+360=330.
		direction += degree;
		if (direction > 360.0) {
			direction %= 360.0;
		} else if (direction < 0.0){
			direction = direction % 360 + 360;
		}
		scheduleRepaint();
	}
	
	private void cmdSchrittDauer(float seconds){
		stepDelay = seconds;
	}
	
	/**
	 * Software sleep.
	 * @param seconds
	 */
	private void cmdWarte(float seconds){
		try {
			// Blocks the calling thread for the given seconds. An interruption ends the wait early
			// and is swallowed.
			Thread.sleep((int) (seconds * 1000));
		} catch (InterruptedException e) {
		}
	}
	
	private float getDX(double delta) {
		// Converts the heading plus an offset to radians. Sine gives the x part and cosine gives
		// the y part, so 0 degrees points up.
		return (float)Math.sin((direction + delta) / 180.0 * Math.PI);
	}

	private float getDY(double delta) {
		return (float)Math.cos((direction + delta) / 180.0 * Math.PI);
	}

	@Override
    public String[] list( String folder) throws RemoteException {  
        try {
           // Folder names are relative to Programme/, and the trailing slash is removed for
           // AssetManager. For example, "Beispiele/" lists "Programme/Beispiele".
           final String directory = removeTrailingSlash( ROOTDIR + folder );
           String[] names = assetMgr.list( directory );
           if ( names != null ) {
               for (int i=0; i<names.length; i++ ) {
                   // mark all folders (directories) with a trailing '/'
                   String[] subDir = assetMgr.list( directory + "/" + names[i] );
                   // Only an entry with children counts as a folder, so an empty folder is listed
                   // like a file.
                   if ( subDir.length > 0 )
                       names[i] = names[i] + "/";
               }
           }
           return names;
        } catch (Exception e) {
            Log.e( TAG, "list('" + folder + "') failed: " + e.toString(), e );
        };
        return null;
    }

    @Override
    public String getContent( String filename ) throws RemoteException {
        final String assetPath = ROOTDIR + filename;
        try {
            final InputStream in = assetMgr.open( assetPath );
            // Assets are decoded as ISO-8859-1. A missing file or read error is logged and yields
            // null.
            return readStringFromInputStream( in, assetPath, "ISO-8859-1" );
        } catch (Exception e) {
            Log.e( TAG, "getContent('" + filename + "') failed: " + e.toString(), e );
        }
        return null;
    }
    
    private String readStringFromInputStream( InputStream in, String filename, String encoding ) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(  );
        byte[] buffer = new byte[4*1024];
        int cnt = in.read( buffer );
        // Reads in 4 KB chunks until read returns -1, collecting all bytes before decoding them.
        while ( cnt > 0 ) {
            baos.write( buffer, 0, cnt );
            cnt = in.read( buffer );
        }
        in.close();
        String content = baos.toString( encoding );
        // unify line separators and convert tabs
        content = content.replace("\r\n","\n").replace("\r","\n").replace("\t","    ");
        return content;
    }

    public static String removeTrailingSlash(String path) {
        // Removes a single trailing slash only, so "a//" becomes "a/". null and empty strings are
        // returned unchanged.
        if ( path!=null && !path.isEmpty() && ( path.charAt( path.length() -1) == '/' ) ) {
            return path.substring(0, path.length()-1);
        } else {
            return path;
        }
    }

}
