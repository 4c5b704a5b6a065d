/*
 * Draws a rotating, texture-mapped cube in software into an int pixel buffer, then shows it with
 * an optional animated GIF overlay and optional scrolling text. init reads applet parameters,
 * sizes the pixel grid, and builds the sine, colour and shading-offset tables. run loads the six
 * face textures, then loops: renderFrame rotates and projects the eight corners, drops back faces
 * and scan-fills each visible quad into pixels. producefixed then pushes pixels through the image
 * producer, and waitsync paces the next pass. Edge stepping writes one x/u/v triple per row into
 * scanEdges (and edgeTable when shaded), with edges that descend and edges that ascend kept in
 * separate halves. Mouse moves override the spin angles, and clicks either follow the configured
 * link or show helperWindow.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runs as an applet and as its own render thread (Runnable). It also acts as the ImageObserver for
 * every image it draws or prepares, so synchronized methods such as prepaniframe, prepscaled and
 * fetchImage all share its monitor.
 */
public class TmapCube extends Applet implements Runnable, ImageObserver {

	/**
	 * Fallback producer over the same pixels array, used when memSource cannot be switched to
	 * animated mode; producefixed drives it through startProduction.
	 */
	anfy imageSource;
	/**
	 * Animated source over pixels; each newPixels call hands the current frame buffer to the frame
	 * image's consumers.
	 */
	MemoryImageSource memSource;
	/**
	 * Chooses the publishing path in producefixed and whether CheckAniGIF waits for overlay
	 * frames; set only by createImageSource.
	 */
	boolean animated = false;
	Toolkit toolkit;
	/**
	 * Extra milliseconds slept at the end of every frame, after the fixed pacing in waitsync.
	 */
	int frameDelay; 
	long lastFrameTime;
	Thread renderThread;

	Lware helperWindow;
	/**
	 * Incremented once per frame; when it equals gcInterval a collection runs and it restarts at
	 * 0, so an interval of 0 is never matched by the freshly incremented counter.
	 */
	int frameCounter;
	int gcInterval;
	/**
	 * Thread priorities for the render loop and the texture-loading phase, both clamped to 1..10
	 * in init.
	 */
	int runPriority;
	int loadPriority;
	/**
	 * Background copied over pixels at the start of every frame when maskEnabled is set; filled
	 * with fillColor and overwritten by a grabbed image only if that image matches the grid size
	 * exactly.
	 */
	int[] maskPixels;
	private Image aniGif;
	/**
	 * Top-left offscreen position of the GIF overlay, read from parameters with 0 as the default.
	 */
	int aniX, aniY;
	/**
	 * gridWidth x gridHeight is the render buffer, the applet size divided by scale (1..8); the
	 * buffer is later stretched back up by scale.
	 */
	int gridWidth, gridHeight, scale;
	Frame frame;
	boolean shaded;
	/**
	 * pixels holds one row-major frame with stride gridWidth; it is the array both image producers
	 * read from.
	 */
	int[] pixelsA, pixels;
	/**
	 * 256x256 ARGB face textures, one per cube face in face order; in shaded mode each is split
	 * into the short channel arrays and then set to null.
	 */
	int[] texture0, texture1, texture2, texture3, texture4, texture5; 
	/**
	 * Shared loop index used by expandTexture.
	 */
	int copyIndex; 
	int spare;
	/**
	 * Parameter divided by 100; scales the sine sum stored in offsetTable.
	 */
	double distortion; 
	/**
	 * Clamp range for offsetTable entries; since the entries are added to a 0..255 channel to
	 * index the 1280-entry colour tables, they must stay within 0..1024.
	 */
	int minDepth, maxDepth; 
	/**
	 * Per-channel copies (0..255 each) of the six textures, used only by drawShadedQuad.
	 */
	short[] tex0Red, tex0Green, tex0Blue; 
	short[] tex1Red, tex1Green, tex1Blue; 
	short[] tex2Red, tex2Green, tex2Blue; 
	short[] tex3Red, tex3Green, tex3Blue; 
	short[] tex4Red, tex4Green, tex4Blue; 
	short[] tex5Red, tex5Green, tex5Blue; 
	/**
	 * Saturating lookup indexed by channel plus offset: 0..255 give 0, 256..511 give (index-256)
	 * already shifted into place, and 512..1279 give full intensity. For a channel of 100, offset
	 * 256 gives 100, 200 gives 44, 400 gives 244 and 500 gives 255.
	 */
	int[] colorRed, colorGreen, colorBlue;
	/**
	 * 256x256 shading offsets indexed by (interpolated normal v high byte)*256 + normal u high
	 * byte.
	 */
	int[] offsetTable;
	int[] faceShade; 
	/**
	 * faceNormals holds one unit normal per face; baseNormals holds unit corner normals before
	 * rotation; rotatedNormals holds those corner normals after the accumulated rotation. Each
	 * uses x,y,z triples.
	 */
	double[] faceNormals, baseNormals, rotatedNormals;
	/**
	 * Shaded-mode twin of scanEdges, with the same index layout but carrying interpolated normal
	 * u/v instead of texture u/v.
	 */
	int[] edgeTable;

	/**
	 * sinTable holds SIN_SIZE samples of one full period followed by a copy of its first TEX_SIZE
	 * samples, so an index up to 255 past the period end reads without wrapping.
	 */
	static final int SIN_SIZE = 1024;
	static final float SIN_SCALE = 1024.0f;
	static final int VERTEX_COUNT = 8, FACE_COUNT = 6, TEX_SIZE = 256;

	/**
	 * Set when a parameter enables mouse steering; mouseMove ignores the mouse otherwise.
	 */
	boolean mouseRotates; 
	long lastMouseTime;
	/**
	 * True while mouse-set angles are in effect; renderFrame clears it 10 seconds after
	 * lastMouseTime.
	 */
	boolean mouseActive; 
	/**
	 * distance comes from calcdistance; farDistance = distance + 256 is added to every rotated z
	 * before the perspective divide.
	 */
	int distance, farDistance; 
	int loopIndex; 

	/**
	 * Per-frame rotation increments in radians, multiplied into the accumulated rotation each
	 * frame; the target angles are parameter values divided by 100.
	 */
	float angleX, angleY, angleZ;
	float targetAngleX, targetAngleY, targetAngleZ;
	float mouseSensitivity;
	/**
	 * The incremental rotation matrix built from the current angles in projectVertices.
	 */
	float rot00, rot01, rot02, rot10, rot11, rot12, rot20, rot21, rot22; 

	/**
	 * Grid centre that projected x and y are offset by.
	 */
	int halfRows, halfCols; 
	/**
	 * 3 * gridHeight, the start of the second half of scanEdges and edgeTable; each row takes
	 * three ints in each half.
	 */
	int edgeOffset; 
	int fillRed, fillGreen, fillBlue; 
	/**
	 * Opaque packed ARGB built from fillRed/Green/Blue; these are not range-checked, so a
	 * component above 255 spills into the neighbouring byte.
	 */
	int fillColor; 
	boolean maskEnabled; 
	String textureUrl0, textureUrl1, textureUrl2;
	String textureUrl3, textureUrl4, textureUrl5;
	int imageWidth, imageHeight; 
	float[] sinTable; 

	/**
	 * Eight corners times (screen x, screen y, depth); a corner's slot starts at corner*3, the
	 * same offsets faceVertexIndex stores.
	 */
	int[] projected; 
	/**
	 * Entries 0..visibleCount-1 hold the face*4 start of each face that passed culling.
	 */
	int[] visibleFaces;
	/**
	 * 6*gridHeight ints: the first half holds x,u,v per row for edges whose y increases, and the
	 * half starting at edgeOffset holds the same for edges whose y decreases; spans run from the
	 * first-half x to the second-half x.
	 */
	int[] scanEdges;
	/**
	 * Set once the textures are loaded; stop uses it to choose between stopping the thread
	 * outright and joining it.
	 */
	boolean loaded = false; 
	int pixelCount; 

  private Image frameImage, srcImage0, srcImage1, srcImage2, srcImage3;
  private Image srcImage4, srcImage5; 
  private Graphics frameGraphics;
  String maskUrl;
  String scaleText;
  String spareText;
  String angleXText, angleYText, angleZText;
  String redText, greenText, blueText, maskText;
  String numberText;
  String gcIntervalText, runPriorityText, loadPriorityText;
  private Image offscreenImage;
  private Graphics offscreenGraphics;
  /**
   * Set by imageUpdate when the overlay GIF reports a finished frame, and cleared by prepaniframe
   * after it waits for one.
   */
  boolean imageReady = false;
  boolean aniStarted = false; 
  final String constantText = decodeString("");
  /**
   * When false, mouse clicks show helperWindow instead of following linkUrl.
   */
  boolean sameHost = false;
  URL linkUrl;
  boolean hasFrameTarget = false;
  /**
   * texturesLoaded and loadStage (1..6) let paint show the most recently loaded texture while
   * loading continues.
   */
  boolean texturesLoaded = false; 
  int loadStage; 
  MediaTracker mediaTracker;

  /**
   * Only frame-complete notifications for the overlay GIF are tracked. Returning true for every
   * image keeps the runtime sending updates, so animated GIFs continue to report frames.
   */
  public boolean imageUpdate(Image i, int info, int x, int y, int w, int h)
  {
	if (i == aniGif )
	{
		if ((info & FRAMEBITS) != 0) imageReady=true; 
		return (true);
	}
	return true;  
  }
  /**
   * Hides the helper window, releases the overlay and offscreen image resources and both graphics
   * contexts, then requests a collection; each reference is nulled so later calls find nothing to
   * release.
   */
  public void destroy() 
  {
	  if (helperWindow != null) helperWindow.hide(); 
      helperWindow = null; 
	  
      if (aniGif != null) aniGif.flush();
      aniGif = null;
	  
	  if (offscreenImage!=null) offscreenImage.flush();
      offscreenImage = null;
	  
	  if (offscreenGraphics!=null) offscreenGraphics.dispose(); 
	  offscreenGraphics = null;

	  if (frameGraphics!=null) frameGraphics.dispose(); 
	  frameGraphics = null;

	  System.gc();
  }

  /**
   * Once the animation has started, waits for the next GIF frame before drawing the overlay. It
   * yields and sleeps 8 ms per pass, and the loop also ends once checkImage reports the image
   * complete, failed or aborted.
   */
  public synchronized void prepaniframe()
  {
	if (aniStarted) 
	{ 
		// Wakes any thread waiting on this monitor before the polling starts.
		notifyAll(); 
	    while (imageReady==false && (checkImage(aniGif, this) & (ALLBITS|ERROR|ABORT))==0) 
		{ 
		   Thread.yield(); 
		   try { Thread.sleep(8); } catch (InterruptedException e) { }
	    } 
		// Reset so the next call waits for a fresh frame.
		imageReady=false; 
	} 
	
    offscreenGraphics.drawImage(aniGif, aniX, aniY, this);
  }

  /**
   * Starts the overlay GIF loading. With the animated producer it waits three rounds of about 100
   * ms and reports whether a frame arrived meanwhile; otherwise it reports false, so prepaniframe
   * draws the GIF without waiting for frames.
   */
  public synchronized boolean CheckAniGIF()
  {
  	
    prepareImage(aniGif, this);
	
    if (animated)
    {
	
    	for (int c=0; c<3; c++) 
    	{
		    notifyAll(); 
		    Thread.yield(); 
			try { Thread.sleep(100); } catch (InterruptedException e) { }
    	} 
    	return (imageReady); 
    	
    }
    
	else return (false);
  }
  
  /**
   * Never returns: it repeats one status message every 500 ms. When init calls it, init is blocked
   * for good.
   */
  private final void showStatusLoop()
  { 
  
    while (true) 
    { 
	   showStatus(decodeString(""));  
	   try { Thread.sleep(500);  } catch (InterruptedException e) { }   
	} 
  } 
        
  /**
   * Returns a1 - a2 as a byte when that is at least a3; otherwise it wraps the difference from
   * maxWrap. With a1=5, a2=10, a3=0 and maxWrap=255, d=-5 and the result is 255-(0+5-1)=251, which
   * the byte cast turns back into -5.
   */
  byte wrapDelta(int a1,int a2,int a3,int maxWrap)
  { 
  
     int d = a1 - a2;  
	 
     if (d>=a3) return((byte) d);
	 else   
	 return((byte)( maxWrap - ( a3 - d - 1 )));  
	 
  } 

  /**
   * All set-up happens here, in a fixed order: parameters, host check, link, tables, buffers,
   * image source, scroll text and then the offscreen image. The offscreen image must come last
   * because its height depends on waveBand from scrollinitial.
   */
  public void init()
  {
  	loaded = false;
	
    // Absolute layout, and addNotify creates the peer early so size() and getGraphics() are usable
    // further down.
    setLayout(null);
    addNotify();

    toolkit = getToolkit();
	
    // Shown by mouseEnter and cleared by mouseExit.
    statusText = getParameter(decodeString(""));
    
    String instantPrintln = getParameter(decodeString(""));  
    
    // without a valid value the applet only keeps showing a status message
    if ( instantPrintln == null || !instantPrintln.startsWith(decodeString(""))) 
    {
	  showStatusLoop(); 
    } 
      
	// Created hidden here and shown by mouseDown when the page host did not pass the check.
	helperWindow = new Lware(this,decodeString(""));
	helperWindow.hide();

	String protocol;
 	// Document base protocol and host; a SecurityException falls back to a fixed protocol string
 	// and an empty host, and an empty host takes the first branch below.
 	try { protocol = getDocumentBase().getProtocol(); }
	catch (SecurityException se) { protocol = decodeString(""); }

	String documentHost;
	try 
	{ 
	 documentHost = getDocumentBase().getHost(); 
    } 
	catch (SecurityException se) 
	{ 
	 documentHost = "";
	}
	 
    documentHost.toLowerCase();
	
    protocol.toLowerCase();
	
	String targetURL;
      
  	if (protocol.equals(decodeString("")) || documentHost.length()<1 || 
  	    documentHost.startsWith(decodeString("")) || 
  	    documentHost.equals(decodeString(""))) 
  	{ 
  	   // these pages skip the host check
       sameHost = true; 
       
       targetURL = getParameter(decodeString("")); 
    } 
	else
	{
	  // Drops the first four characters when the host starts with the given prefix.
	  if (documentHost.startsWith(decodeString(""))) documentHost = documentHost.substring(4); 
      int myLength = documentHost.length(); 
	  if (myLength>0) 
	  {   
	  	  // Rewrites the host by turning a '0' into '1' at every fifth position (0, 5, 10, ...),
	  	  // and the rewritten host is what the parameter parts are compared against.
	  	  char[] e = new char[myLength];
          documentHost.getChars(0,myLength,e,0);
          int tempIndex=0;
          while (tempIndex<myLength) 
		  {  
		    if (e[tempIndex]=='0') e[tempIndex]='1'; 
			tempIndex += 5;   
		  } 
		  
          documentHost=new String(e);
      }
  
	  // A '+'-separated list. Each part is passed through helperWindow.dr, and any result equal to
	  // the rewritten host sets sameHost; lists of five characters or fewer are skipped.
	  String filePath = getParameter(decodeString(""));
 
      if (filePath!=null && filePath.length()>5) 
      { 
         int forwardSlashCount = 1;
		 
		 filePath.toLowerCase();
         
         try 
		 { 
          // One more part than there are '+' characters.
          for (int pos=0; pos<filePath.length(); pos++) if (filePath.charAt(pos)=='+') forwardSlashCount++; 
         }
         catch (StringIndexOutOfBoundsException se) { } 
         
         // Holds the index of each '+', followed by the string length. For "a+b+c" the array is
         // [1,3,5], so the loop below cuts [0,1), [2,3) and [4,5).
         int[] filePathCount = new int[forwardSlashCount];
         if (forwardSlashCount==1) filePathCount[0] = filePath.length(); 
         else
         {
           int part=0;
           try 
		   { 
             for (int pos=0; pos<filePath.length(); pos++) 
		     if (filePath.charAt(pos)=='+') filePathCount[part++] = pos; 
           }
           catch (StringIndexOutOfBoundsException se) { } 
           filePathCount[part] = filePath.length(); 
         }
		 
         String[] temporalPath = new String[forwardSlashCount];
		 
         int partStart=0;
		 
         for (int part=0; part<forwardSlashCount; part++) 
         { 
             try  {  temporalPath[part] = filePath.substring(partStart,filePathCount[part]); } 
		     catch (StringIndexOutOfBoundsException e) { }
             // The next part starts just after the separator.
             partStart = filePathCount[part]+1;  
         }
         
         for (int part=0; part<forwardSlashCount; part++) 
		 { 
             // Comparison is case-sensitive, because the lower-cased copies are not assigned back.
             if (documentHost.equals( 
                 helperWindow.dr(temporalPath[part],0,sameHost)))  sameHost = true;  
         }
      }
       
      targetURL = getParameter(decodeString("")); 
	}
	 
    if (targetURL!=null) 
    {     
      if (!targetURL.equalsIgnoreCase(decodeString("")))
      {
        try 
	    { 
	     // Resolved against the document base; a malformed value leaves linkUrl null, so clicks do
	     // nothing once the host check has passed.
	     linkUrl = new URL(getDocumentBase(),targetURL);  
        } 
	    catch (MalformedURLException me) { linkUrl = null; } 
      }
    } 
	 
    String targetFrame = getParameter(decodeString(""));
	 
    if (targetFrame!=null && targetFrame.equalsIgnoreCase(decodeString(""))) hasFrameTarget = true; 

	Container containerObject = this.getParent(); 
	// Climbs the containers to the enclosing Frame so the cursor can be changed; this requires a
	// Frame among the ancestors.
	while (!(containerObject instanceof Frame)) 
	{
  	   containerObject = containerObject.getParent();
	}
	frame = (Frame)containerObject;  
	frame.setCursor(Frame.WAIT_CURSOR);

    String altStartImage = getParameter(decodeString(""));
    
    if (altStartImage!=null && !altStartImage.equalsIgnoreCase(decodeString("")))  
    { 
       // Optional overlay image; its position defaults to 0,0 when the coordinate parameters are
       // absent.
       aniGif = loadImage(altStartImage); 
	   
	   if (aniGif!=null) 
	   {
		String tempAniX = getParameter(decodeString(""));
		tempAniX = (tempAniX==null ? "0" : tempAniX);
	    aniX = Integer.valueOf(tempAniX).intValue();
		 
		String tempAniY = getParameter(decodeString(""));
		tempAniY = (tempAniY==null ? "0" : tempAniY);
	    aniY = Integer.valueOf(tempAniY).intValue();
       } 
    } 
	numberText = getParameter(decodeString("")); 
	   
    if (numberText==null) numberText = decodeString(""); 
    // Each numeric parameter falls back to a fixed default string when absent. A value that does
    // not parse throws NumberFormatException out of init.
    frameDelay = Integer.valueOf(numberText).intValue();
    numberText = null;
  
    numberText = getParameter(decodeString(""));
    if (numberText==null) numberText = decodeString(""); 
    minDepth = Integer.valueOf(numberText).intValue();
    numberText = null;
      
    numberText = getParameter(decodeString(""));
    if (numberText==null) numberText = decodeString(""); 
    maxDepth = Integer.valueOf(numberText).intValue();
    numberText = null;
   
    numberText = getParameter(decodeString(""));
    if (numberText==null) numberText = decodeString(""); 
    distortion = Double.valueOf(numberText).doubleValue() / 100.0;
    
    textureUrl0 = getParameter(decodeString("")); 
    textureUrl1 = getParameter(decodeString("")); 
    textureUrl2 = getParameter(decodeString("")); 
    textureUrl3 = getParameter(decodeString("")); 
    textureUrl4 = getParameter(decodeString("")); 
    textureUrl5 = getParameter(decodeString("")); 
    
    maskUrl = getParameter(decodeString(""));
   
    // The same field is reused as a scratch holder for several yes/no parameters before it is
    // finally reloaded as the mask image URL in loadTextures.
    if (maskUrl!=null && maskUrl.equalsIgnoreCase(decodeString(""))) mouseRotates = true; 
    else mouseRotates = false;  
	
    maskUrl = null;
    
    maskUrl = getParameter(decodeString(""));
    
    if (maskUrl!=null && maskUrl.equalsIgnoreCase(decodeString(""))) shaded = true; 
    else  shaded = false;  
    
    scaleText = getParameter(decodeString(""));
    scaleText = (scaleText == null ? "1" : scaleText);
    
    angleXText = getParameter(decodeString(""));
    angleXText = (angleXText == null ? "0" : angleXText);
    
    angleYText = getParameter(decodeString(""));
    angleYText = (angleYText == null ? "0" : angleYText);
    
    angleZText = getParameter(decodeString(""));
    angleZText = (angleZText == null ? "0" : angleZText);
    
    redText = getParameter(decodeString(""));
    redText = (redText == null ? decodeString("") : redText);
   
    greenText = getParameter(decodeString(""));
    greenText = (greenText == null ? decodeString("") : greenText);
   
    blueText = getParameter(decodeString(""));
    blueText = (blueText == null ? decodeString("") : blueText);
   
    maskText = getParameter(decodeString(""));

    if (maskText!=null && maskText.equalsIgnoreCase(decodeString(""))) maskEnabled = true; 
    else maskEnabled = false;  
	
	gcIntervalText = getParameter(decodeString(""));
	runPriorityText = getParameter(decodeString(""));
	loadPriorityText = getParameter(decodeString(""));

    // These three parameters have no default: a missing one reaches Integer.valueOf as null and
    // throws NumberFormatException.
    gcInterval = Integer.valueOf(gcIntervalText).intValue();
	runPriority = Integer.valueOf(runPriorityText).intValue();
	loadPriority = Integer.valueOf(loadPriorityText).intValue();
	
    if (gcInterval<0) gcInterval = 0; 

    if (runPriority>10) runPriority = 10; 
    if (runPriority<1) runPriority = 1; 
	
    if (loadPriority>10) loadPriority = 10; 
    if (loadPriority < 1) loadPriority = 1; 

    // Clamped to 1..8 below, after parsing. For a 300x200 applet with scale 2, the grid is
    // 150x100, the image 300x200, the centre (75,50), edgeOffset 300 and pixelCount 15000.
    scale=Integer.valueOf(scaleText).intValue(); 

    targetAngleX = Float.valueOf(angleXText).floatValue()/100.0f; 
    targetAngleY = Float.valueOf(angleYText).floatValue()/100.0f; 
    targetAngleZ = Float.valueOf(angleZText).floatValue()/100.0f; 

    mouseSensitivity = 0.2f; 
    
    fillRed = Integer.valueOf(redText).intValue(); 
    fillGreen = Integer.valueOf(greenText).intValue(); 
    fillBlue = Integer.valueOf(blueText).intValue(); 
    
    // Packs the three fill components into an opaque ARGB int.
    fillColor = 0xff000000 | (fillRed<<16) | (fillGreen<<8) | fillBlue; 

	if (scale>8) scale=8;
    if (scale<1) scale=1; 
    
    gridWidth = (size().width/scale);
    gridHeight = (size().height/scale);
    
    imageWidth = (gridWidth * scale);
    imageHeight = (gridHeight * scale);

    halfRows = (gridHeight/2); 
    halfCols = (gridWidth/2); 
    edgeOffset = gridHeight*3;
    pixelCount = (gridWidth*gridHeight);
    
    // For the 100-row grid above, calcdistance gives 325, so projected depths are centred on 581.
    distance = calcdistance();
    farDistance = distance+256;
    
    pixelsA = new int[pixelCount]; 
    pixels = new int[pixelCount]; 
    
    // fill with fill color 
	int loopVar = 0;
	while  (loopVar < pixelCount)  
	{ 
		// Starts the frame as solid fill colour; only quads drawn later overwrite it, and without
		// a mask nothing clears it between frames.
		pixels[loopVar] = fillColor; 
        loopVar++;
    }

    texture0 = new int[TEX_SIZE*TEX_SIZE];
    texture1 = new int[TEX_SIZE*TEX_SIZE];
    texture2 = new int[TEX_SIZE*TEX_SIZE];
    texture3 = new int[TEX_SIZE*TEX_SIZE];
    texture4 = new int[TEX_SIZE*TEX_SIZE];
    texture5 = new int[TEX_SIZE*TEX_SIZE];
    
    sinTable = new float[SIN_SIZE+TEX_SIZE];
    projected = new int[(VERTEX_COUNT*3)];
    visibleFaces = new int[FACE_COUNT];
    // Two halves of 3 ints per row, one for each edge direction.
    scanEdges = new int[FACE_COUNT*gridHeight];
    
    // fill sine tables      
	loopVar = 0;
	while (loopVar < SIN_SIZE) 
	{ 
		// Entry i is sin(2*pi*i/1024), so 256 entries span a quarter turn.
		sinTable[loopVar] = (float) Math.sin((loopVar*2.0*Math.PI/SIN_SCALE));
        loopVar++;
    }
	
	loopVar = 0;
	while  (loopVar < TEX_SIZE) 
	{ 
		// Repeats the first 256 samples after the full period.
		sinTable[loopVar+SIN_SIZE] = sinTable[loopVar];
        loopVar++;
    }

    // shading init 
    if (shaded) 
	{
      // 1280 entries cover channel 0..255 plus offsets up to 1024.
      colorRed = new int[1280];
      colorGreen = new int[1280];
      colorBlue = new int[1280];

	  loopVar = 0;
	  while (loopVar < 256) 
	  { 
		colorRed[loopVar] = 0;
        colorGreen[loopVar] = 0;
        colorBlue[loopVar] = 0;
        loopVar++;
      }

	  loopVar = 256;
	  while (loopVar < 512) 
	  { 
		// Identity band: index 256+c yields c already shifted into its channel position.
		colorRed[loopVar] = ((loopVar-256)<<16);
        colorGreen[loopVar] = ((loopVar-256)<<8);
        colorBlue[loopVar] = (loopVar-256);
        loopVar++;
      }

	  loopVar = 512;
	  while (loopVar < 1280) 
	  { 
		colorRed[loopVar] = 0xff0000; 
        colorGreen[loopVar] = 0x00ff00; 
        colorBlue[loopVar] = 0x0000ff; 
        loopVar++;
      }
	
      faceNormals = new double[3*FACE_COUNT];
      baseNormals = new double[3*VERTEX_COUNT];
      rotatedNormals = new double[3*VERTEX_COUNT];
      faceShade = new int[FACE_COUNT];
      edgeTable = new int[gridHeight*FACE_COUNT];
      offsetTable = new int[TEX_SIZE*TEX_SIZE];

      // shading offsets indexed by the interpolated normal, clamped to the depth range
      double outerAngle = -Math.PI/8;
    
	  // Rows step the outer angle and columns the inner angle, both from -pi/8 by pi/128. Each
	  // entry is (sin(inner)+sin(outer))*220*distortion, truncated and clamped. At row 80 and
	  // column 80 both angles are pi/2, so with distortion 1 the entry is 440 before clamping.
	  for (loopVar = 0; loopVar < TEX_SIZE; loopVar++) 
      {
    	double innerAngle = -Math.PI/8;
	 	double outerSine = Math.sin(outerAngle)*220.0;

        for (int column = 0; column < TEX_SIZE; column++)
        {
			double sineDistortion = (Math.sin(innerAngle)*220.0 + outerSine)*distortion;

			int depth = (int) sineDistortion;
			if (depth>maxDepth) depth=maxDepth;
			if (depth<minDepth) depth=minDepth;

			offsetTable[loopVar*TEX_SIZE+column]=depth; 

			innerAngle += Math.PI/128; 
	    }
 
        outerAngle += Math.PI/128;
	  }

	  // Relies on cubeVertices and faceVertexIndex, which are set when the instance is constructed
	  // and before init runs.
	  Calc_Normals(); 
	}

    if (maskEnabled) 
	{
	  // Filled with the fill colour so that a mask image that is missing or the wrong size still
	  // clears each frame.
	  maskPixels = new int[pixelCount];
	  for (loopVar = 0; loopVar < pixelCount; loopVar++) maskPixels[loopVar] = fillColor;
	}

	// Retried once if the runtime lacks a method used while building the source.
	try { createImageSource(); }
	catch (NoSuchMethodError nme) { createImageSource(); }
	// Must run before the offscreen image is created, since it sets waveBand, the number of
	// scratch rows added below the image for the wave-text effect.
	scrollinitial();     
	offscreenImage=this.createImage(imageWidth,imageHeight+waveBand); 
	offscreenGraphics=offscreenImage.getGraphics();  
  }

  /**
   * Builds the frame image over pixels. It prefers an animated MemoryImageSource with full-buffer
   * updates and falls back to the anfy producer when a system property check excludes it, or when
   * setAnimated or setFullBufferUpdates is missing from the runtime.
   */
  void createImageSource()
  {
	// A 24-bit direct model with only RGB masks, so the alpha byte of each pixel is ignored.
	memSource = new MemoryImageSource(gridWidth, gridHeight, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, gridWidth);		

	String wincheck;
	try  {
	wincheck =  System.getProperty( decodeString(""));
	} catch (RuntimeException se) { wincheck = decodeString(""); }
	if ( !wincheck.startsWith(decodeString("")))
	{	
	try
	{
		memSource.setAnimated(true);
		memSource.setFullBufferUpdates(true);
		frameImage = createImage(memSource);
		// Pushes the initial (fill-coloured) buffer so the image has content before the first
		// frame.
		memSource.newPixels();
		animated = true; 
	}
	catch (NoSuchMethodError me)
	{
		animated = false;
	}
	}
	
	if (!animated)
	{	
		memSource=null;
		imageSource = new anfy(gridWidth, gridHeight, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, gridWidth);		
		frameImage = createImage(imageSource);
	}
  }

  /**
   * Starts one render thread; repeated calls while it exists do nothing.
   */
  public void start()
  {
    if (renderThread == null) 
	{
      renderThread = new Thread(this);
      renderThread.start();
    }
  }

  /**
   * Clearing renderThread ends the run loop after its current frame. A thread still loading
   * textures is stopped outright, while a running render thread is joined unless stop is being
   * called from that thread itself.
   */
  public void stop()
  {
    Thread thread = renderThread;
    if (thread != null && thread.isAlive() && !loaded)
     thread.stop(); 
     
    renderThread = null;
    if (thread != null && loaded && thread != Thread.currentThread())
     try { thread.join(); } catch (InterruptedException e) { }
  }
  
  /**
   * Loads and prepares textures at loadPriority. It then renders frames at runPriority until stop
   * clears renderThread, each frame being composed offscreen and copied to the screen in one
   * drawImage.
   */
  public void run()
  {
	renderThread.setPriority(loadPriority);  

    if (!loaded) 
	{
		loaded=loadTextures();
		if (!loaded) 
		{
		  showStatus(decodeString(""));
		  stop();
		  return; 
		}
		
		if (shaded)
		{
			// Shaded drawing needs separate channels to add lighting offsets, so each texture is
			// split into three short arrays and the packed array is dropped.
			tex0Red = new short[TEX_SIZE*TEX_SIZE];
			tex0Green = new short[TEX_SIZE*TEX_SIZE];
			tex0Blue = new short[TEX_SIZE*TEX_SIZE];
			
			for (loopIndex=0; loopIndex<(TEX_SIZE*TEX_SIZE); loopIndex++) 
			{
				tex0Red[loopIndex] = (short)((texture0[loopIndex]>>16)&0xff);
				tex0Green[loopIndex] = (short)((texture0[loopIndex]>>8)&0xff);
				tex0Blue[loopIndex] = (short)(texture0[loopIndex]&0xff);
			}
			texture0 = null;

			tex1Red = new short[TEX_SIZE*TEX_SIZE];
			tex1Green = new short[TEX_SIZE*TEX_SIZE];
			tex1Blue = new short[TEX_SIZE*TEX_SIZE];

			for (loopIndex=0; loopIndex<(TEX_SIZE*TEX_SIZE); loopIndex++) 
			{
				tex1Red[loopIndex] = (short)((texture1[loopIndex]>>16)&0xff);
				tex1Green[loopIndex] = (short)((texture1[loopIndex]>>8)&0xff);
				tex1Blue[loopIndex] = (short)(texture1[loopIndex]&0xff);
			}
			texture1 = null;

			tex2Red = new short[TEX_SIZE*TEX_SIZE];
			tex2Green = new short[TEX_SIZE*TEX_SIZE];
			tex2Blue = new short[TEX_SIZE*TEX_SIZE];

			for (loopIndex=0; loopIndex<(TEX_SIZE*TEX_SIZE); loopIndex++) 
			{
				tex2Red[loopIndex] = (short)((texture2[loopIndex]>>16)&0xff);
				tex2Green[loopIndex] = (short)((texture2[loopIndex]>>8)&0xff);
				tex2Blue[loopIndex] = (short)(texture2[loopIndex]&0xff);
			}
			texture2 = null;

			tex3Red = new short[TEX_SIZE*TEX_SIZE];
			tex3Green = new short[TEX_SIZE*TEX_SIZE];
			tex3Blue = new short[TEX_SIZE*TEX_SIZE];

			for (loopIndex=0; loopIndex<(TEX_SIZE*TEX_SIZE); loopIndex++) 
			{
				tex3Red[loopIndex] = (short)((texture3[loopIndex]>>16)&0xff);
				tex3Green[loopIndex] = (short)((texture3[loopIndex]>>8)&0xff);
				tex3Blue[loopIndex] = (short)(texture3[loopIndex]&0xff);
			}
			texture3 = null;

			tex4Red = new short[TEX_SIZE*TEX_SIZE];
			tex4Green = new short[TEX_SIZE*TEX_SIZE];
			tex4Blue = new short[TEX_SIZE*TEX_SIZE];

			for (loopIndex=0; loopIndex<(TEX_SIZE*TEX_SIZE); loopIndex++) 
			{
				tex4Red[loopIndex] = (short)((texture4[loopIndex]>>16)&0xff);
				tex4Green[loopIndex] = (short)((texture4[loopIndex]>>8)&0xff);
				tex4Blue[loopIndex] = (short)(texture4[loopIndex]&0xff);
			}
			texture4 = null;

			tex5Red = new short[TEX_SIZE*TEX_SIZE];
			tex5Green = new short[TEX_SIZE*TEX_SIZE];
			tex5Blue = new short[TEX_SIZE*TEX_SIZE];

			for (loopIndex=0; loopIndex<(TEX_SIZE*TEX_SIZE); loopIndex++) 
			{
				tex5Red[loopIndex] = (short)((texture5[loopIndex]>>16)&0xff);
				tex5Green[loopIndex] = (short)((texture5[loopIndex]>>8)&0xff);
				tex5Blue[loopIndex] = (short)(texture5[loopIndex]&0xff);
			}
			texture5 = null;
		}
	}
	
    Thread.currentThread().setPriority(runPriority); 
	
	showStatus("");

	System.gc();
	
    lastFrameTime = System.currentTimeMillis();

    if (frameGraphics!=null) frameGraphics.dispose();
    // This graphics context is kept for the whole loop and disposed on the next run or in destroy.
    Graphics g = frameGraphics = getGraphics();

	// CheckAniGIF is tried only until it first reports a frame, after which prepaniframe waits for
	// GIF frames.
	if (aniGif!=null && aniStarted==false)  aniStarted = CheckAniGIF();
  
    if (linkUrl!=null) frame.setCursor(Frame.HAND_CURSOR);
	else frame.setCursor(Frame.DEFAULT_CURSOR);  
    // Called with the fixed argument and mode 1 once loading is finished; only the call is made
    // here.
    helperWindow.dr(decodeString(""),1,sameHost);
    
    while ( renderThread != null)   {
    
       if (maskEnabled) 
       {  
            try
		 	{	
			   // Restores the background before any face is drawn, so earlier frames do not show
			   // through.
			   System.arraycopy(maskPixels,0,pixels,0,pixelCount);
			}
            catch (ArrayIndexOutOfBoundsException e) { stop(); }
            catch (ArrayStoreException ase) { stop(); } 
        } 
        
		renderFrame();
		
        frameCounter++; 
		// Periodic collection every gcInterval frames.
		if (frameCounter==gcInterval) 
		{
			System.gc(); 
			frameCounter=0; 
		}
		
        try  
        {	
          producefixed(); 
        }
        catch (NoSuchMethodError nme)
        {
        }

		// source image for displaying 
		if (scale == 1)  offscreenGraphics.drawImage(frameImage, 0, 0, this);
		else
		{
			// Waits until the stretched frame has been prepared at full applet size before drawing
			// it.
			prepscaled(); 
		   	offscreenGraphics.drawImage(frameImage,0,0,imageWidth, imageHeight, this);
		}
        if (aniGif!=null)   prepaniframe();  
        if (scrollEnabled) scrolltext(offscreenGraphics);   
        // The overlay and scrolling text are added offscreen first, so the screen receives a
        // complete frame in one copy.
        g.drawImage(offscreenImage,0,0,this);
        
		waitsync(); 
	}   
  }

  /**
   * Publishes the current pixels: the animated source sends them with newPixels, otherwise the
   * fallback producer restarts production for its consumer.
   */
  public final void producefixed() 
  {
    try  
    { 
		if (animated)
		{
           memSource.newPixels();
        }
		else
		{
			imageSource.startProduction(imageSource.getConsumer());
		}
    }
    catch (NoSuchMethodError nme)
    { } 
  } 
   /**
    * Prepares frameImage at the scaled size and busy-yields until checkImage reports a frame, all
    * bits, an error or an abort.
    */
   public synchronized void prepscaled() 
  {
   int status=0; 
   prepareImage(frameImage, imageWidth, imageHeight, this); 
   notifyAll();  
   // wait until the scaled frame is complete, aborted or failed
   for (; (status&(FRAMEBITS|ALLBITS|ERROR|ABORT))==0; status=checkImage(frameImage, imageWidth, imageHeight, this)) Thread.yield();
  } 
   /**
    * Same wait for any image at the scaled size, used while loading textures so paint can draw
    * them stretched.
    */
   public synchronized void prepscaled(Image im) 
  {
   int status=0; 
   prepareImage(im, imageWidth, imageHeight, this); 
   notifyAll();  
   for (; (status&(FRAMEBITS|ALLBITS|ERROR|ABORT))==0; status=checkImage(im, imageWidth, imageHeight, this)) Thread.yield();
  } 
  /**
   * Aims for about 10 ms per frame. It sleeps what remains of 10 ms since lastFrameTime (at least
   * 1 ms), restamps the time and then sleeps frameDelay. Because the stamp is taken before the
   * frameDelay sleep, a frameDelay of 10 or more leaves only the 1 ms minimum for the next pacing
   * sleep. With a 4 ms frame and frameDelay 0, it sleeps 6 ms.
   */
  public synchronized void waitsync() 
  { 
    Thread.yield();
    toolkit.sync();
	
    long delay = (1000/100 - (System.currentTimeMillis() - lastFrameTime));
	
    if (delay>0) try { Thread.sleep(delay); } catch (InterruptedException e) { }
	else try { Thread.sleep(1); } catch (InterruptedException e) { }
	lastFrameTime = System.currentTimeMillis();
	try { Thread.sleep(frameDelay); } catch (InterruptedException e) { }
  } 

  /**
   * Retries fetchImage once if the runtime lacks a method used along the way.
   */
  Image loadImage(String url) 
  {
    try  
	{ 
	 return (fetchImage(url));
	}
	catch (NoSuchMethodError nme)
	{
		return(fetchImage(url));
	}
  }

  /**
   * Resolves url against the document base. It first tries to read the bytes as a class resource
   * named by the full URL string and build the image from them. Failing that, it makes up to five
   * getImage attempts, alternating the default toolkit and the applet, each waited for with a
   * MediaTracker. The image is returned once its width is known; it returns null on a malformed
   * URL or when every attempt fails.
   */
  synchronized Image fetchImage(String url) 
  {
	URL imageUrl = null;
    Image loadedImage = null;
	
	try
	{
		imageUrl = new URL(getDocumentBase(),url);
	}
	catch (MalformedURLException e)
	{
		return(null);
	}
    try
    {
		InputStream is = getClass().getResourceAsStream(imageUrl.toString());

		if(is!=null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			boolean done = false;
			byte[] tempBuffer = new byte[512];
			int bytes;
			byte[] imgBytes;

			try
			{
				while (!done)
				{
					// Copies the stream in 512-byte chunks until read returns -1.
					bytes = is.read(tempBuffer, 0, 512);
					if (bytes != -1)
					{
						baos.write(tempBuffer, 0, bytes);
						baos.flush();
					}
					else
					{
						done = true;
					}
				}

				imgBytes = baos.toByteArray();
				baos.close();
		  		is.close();
			}
			catch (IOException ioe)
			{
				// A read error discards the partial bytes, so the network path below is used
				// instead.
				imgBytes = null;
				try { is.close(); } catch (IOException e) { }
			}
        
			System.gc();

        	// create the image from the bytes that were read
  		    if (imgBytes != null)
			{
				loadedImage = getToolkit().createImage(imgBytes);
				prepareImage(loadedImage,this);
			}
		}
	}
    catch (NoSuchMethodError nme) { }
    catch (SecurityException se) { }

    // otherwise load it through getImage()
  	if (loadedImage == null) 
	{
		int i = 0; 
		
		while (i<5) 
		{
		try
		{
	       // Even attempts use the default toolkit and odd ones the applet's getImage; i is
	       // incremented before waiting, so at most five attempts are made.
	       if (i%2 == 0)    loadedImage = Toolkit.getDefaultToolkit().getImage(imageUrl);
           else           loadedImage = getImage(imageUrl);
		
           i++; 

           MediaTracker loader = new MediaTracker(this);
     
	       notifyAll();
	       Thread.yield();
    	
           try { 
            loader.addImage(loadedImage, 0);
			loader.waitForID(0);
           } 
		   catch (InterruptedException ie) { loadedImage = null; }
		
           // An error clears the image and tries the next loader; success sets i past the loop
           // bound.
           if (loader.isErrorID(0)) { loadedImage = null; continue; }
        
           i=6;
		}  
        catch (NullPointerException ne) { System.gc(); }
		}
	}
  	 
	if (loadedImage == null)  
    {  
       // Keeps a failure message containing the URL on the status line for about 6 seconds (25 x
       // 250 ms) before returning null.
       for (int l=0; l<25; l++)  
       {  showStatus(new StringBuffer(decodeString("")).append(url).append(decodeString("")).toString());
          try  
		  {  Thread.sleep(250);  } 
          catch (InterruptedException ie) { }  
       } 
	     
	   return(loadedImage); 
    }   

  	// Polls every 100 ms until the width is known, so callers can read the size straight away.
  	while((loadedImage).getWidth(this) < 0)  
	{ 
	  notifyAll();
	  
	  Thread.yield();
      
      try { Thread.sleep(100); } catch (InterruptedException ie) { } 
    } 
	return(loadedImage);
  }
  
  /**
   * Loads the six textures in face order and stops at the first failure. After each load the
   * texture is prepared at the scaled size and repaint shows it. It then optionally grabs a mask
   * image and copies every texture into the int arrays, at full size when the first one is 256
   * pixels wide and doubled up from 128x128 otherwise. Returns true only when all six loaded.
   */
  private final boolean loadTextures() 
  {
	mediaTracker = new MediaTracker(this);

    showStatus(decodeString(""));

    srcImage0 = loadImage(textureUrl0);
    if(srcImage0 == null) return false;
	texturesLoaded = true;
	prepscaled(srcImage0);
	loadStage = 1;
    repaint();

    srcImage1 = loadImage(textureUrl1);
    if(srcImage1 == null) return false;
	prepscaled(srcImage1);
	loadStage = 2;
	repaint();

    srcImage2 = loadImage(textureUrl2);
    if(srcImage2 == null) return false;
	prepscaled(srcImage2);
	loadStage = 3;
	repaint();

    srcImage3 = loadImage(textureUrl3);
    if(srcImage3 == null) return false;
	prepscaled(srcImage3);
	loadStage = 4;
	repaint();

    srcImage4 = loadImage(textureUrl4);
    if(srcImage4 == null) return false;
	prepscaled(srcImage4);
	loadStage = 5;
	repaint();

    srcImage5 = loadImage(textureUrl5);
    if(srcImage5 == null) return false;
	prepscaled(srcImage5);
	loadStage = 6;
	repaint();

    maskUrl=null;	
	
    maskUrl = getParameter(decodeString(""));
    
    // The mask is copied only when its size matches the grid exactly; any other size is silently
    // ignored and the fill-colour background is kept.
    if (maskUrl!=null && !maskUrl.equalsIgnoreCase(decodeString("")))   
    { 
      Image maskImage = loadImage(maskUrl);
	
      if (maskImage==null) showStatus(decodeString(""));
	
      else if (maskImage.getWidth(this) == gridWidth && maskImage.getHeight(this) == gridHeight)   
      {
         PixelGrabber grab = new PixelGrabber(maskImage, 0, 0, gridWidth, gridHeight, maskPixels, 0, gridWidth);
         try { grab.grabPixels(); } catch (InterruptedException e) { }   
      }  
    }

    // The width of the first texture decides the path for all six, so mixing 256- and 128-pixel
    // textures reads the wrong region from some of them.
    if (srcImage0.getWidth(this) == TEX_SIZE)   
    {
       PixelGrabber grab = new PixelGrabber(srcImage0, 0, 0, TEX_SIZE, TEX_SIZE, texture0, 0, TEX_SIZE);
           try { grab.grabPixels(); } catch (InterruptedException e) { }
       grab = new PixelGrabber(srcImage1, 0, 0, TEX_SIZE, TEX_SIZE, texture1, 0, TEX_SIZE);
           try { grab.grabPixels(); } catch (InterruptedException e) { }
       grab = new PixelGrabber(srcImage2, 0, 0, TEX_SIZE, TEX_SIZE, texture2, 0, TEX_SIZE);
           try { grab.grabPixels(); } catch (InterruptedException e) { }
       grab = new PixelGrabber(srcImage3, 0, 0, TEX_SIZE, TEX_SIZE, texture3, 0, TEX_SIZE);
           try { grab.grabPixels(); } catch (InterruptedException e) { }
       grab = new PixelGrabber(srcImage4, 0, 0, TEX_SIZE, TEX_SIZE, texture4, 0, TEX_SIZE);
           try { grab.grabPixels(); } catch (InterruptedException e) { }
       grab = new PixelGrabber(srcImage5, 0, 0, TEX_SIZE, TEX_SIZE, texture5, 0, TEX_SIZE);
           try { grab.grabPixels(); } catch (InterruptedException e) { }
    }
	else
    { 
         // half-size textures are doubled up
         int[] tempBuffer = new int[(TEX_SIZE/2)*(TEX_SIZE/2)];  
		 PixelGrabber grab = new PixelGrabber(srcImage0, 0, 0, TEX_SIZE/2, TEX_SIZE/2, tempBuffer, 0, TEX_SIZE/2);
          try  { grab.grabPixels(); } 
		  catch (InterruptedException e)  { } 
         expandTexture(tempBuffer, texture0);
             
         grab = new PixelGrabber(srcImage1, 0, 0, TEX_SIZE/2, TEX_SIZE/2, tempBuffer, 0, TEX_SIZE/2);
          try  { grab.grabPixels(); }
          catch (InterruptedException e)   { }  
         expandTexture(tempBuffer, texture1);
        
         grab = new PixelGrabber(srcImage2, 0, 0, TEX_SIZE/2, TEX_SIZE/2, tempBuffer, 0, TEX_SIZE/2);
          try  { grab.grabPixels(); }
          catch (InterruptedException e) { } 
         expandTexture(tempBuffer, texture2);

         grab = new PixelGrabber(srcImage3, 0, 0, TEX_SIZE/2, TEX_SIZE/2, tempBuffer, 0, TEX_SIZE/2);
          try  { grab.grabPixels(); }
          catch (InterruptedException e)  { } 
         expandTexture(tempBuffer, texture3);

         grab = new PixelGrabber(srcImage4, 0, 0, TEX_SIZE/2, TEX_SIZE/2, tempBuffer, 0, TEX_SIZE/2);
          try  { grab.grabPixels(); }
		   catch (InterruptedException e)  { } 
         expandTexture(tempBuffer, texture4);

         grab = new PixelGrabber(srcImage5, 0, 0, TEX_SIZE/2, TEX_SIZE/2, tempBuffer, 0, TEX_SIZE/2);
           try { grab.grabPixels(); }
          catch  (InterruptedException e) { }
         expandTexture(tempBuffer, texture5);
    }
	
    // srcImage0 is kept while the other five source images are released once copied.
    srcImage1.flush();
    srcImage1 = null;
    srcImage2.flush();
    srcImage2 = null;

    srcImage3.flush();
    srcImage3 = null;

    srcImage4.flush();
    srcImage4 = null;

    srcImage5.flush();
    srcImage5 = null;
    
	return true;
  }

  /**
   * Doubles a 128x128 image into 256x256. Each pass writes one 256-wide row from source row
   * pixRow/128, duplicating every source pixel, and then copies that row into the next one. Target
   * column 5 reads source column 2, and source row r fills target rows 2r and 2r+1.
   */
  private final void expandTexture(int[] pixelData, int[] textureData) 
  {
    int pixRow = 0;
    int texRow = 0;

    while (texRow < TEX_SIZE*TEX_SIZE) 
	{
      // each source pixel is doubled horizontally, each row vertically
	  for (copyIndex=0; copyIndex<TEX_SIZE; copyIndex++) 
	  {
		  textureData[texRow+copyIndex] = pixelData[pixRow+(copyIndex>>1)];
      }
      int previousRow = texRow;
      texRow += TEX_SIZE;
      for (copyIndex=0; copyIndex<TEX_SIZE; copyIndex++) 
	  {
          textureData[texRow+copyIndex] = textureData[previousRow+copyIndex];
      }
      texRow += TEX_SIZE;
      pixRow += TEX_SIZE/2;
    }
  }

   /**
    * Before loading finishes, it shows the most recently loaded texture stretched to the applet
    * (or the blank frame if none has loaded yet) with two centred lines of text. The text has a
    * 1-pixel black shadow. Afterwards it composes frameImage, the overlay and the scroll text the
    * same way the render loop does.
    */
   public void paint(Graphics g)
  {
    if (!loaded) 
	{
       if (texturesLoaded) 
	   {
             switch(loadStage) 
			 {
                case 1: 
                  offscreenGraphics.drawImage(srcImage0,0,0,imageWidth,imageHeight, this);
                  break;
                case 2: 
                  offscreenGraphics.drawImage(srcImage1,0,0,imageWidth,imageHeight, this);
                  break;
                case 3: 
                  offscreenGraphics.drawImage(srcImage2,0,0,imageWidth,imageHeight, this);
                  break;
                case 4: 
                  offscreenGraphics.drawImage(srcImage3,0,0,imageWidth,imageHeight, this);
                  break;
                case 5: 
                  offscreenGraphics.drawImage(srcImage4,0,0,imageWidth,imageHeight, this);
                  break;
                case 6: 
                  offscreenGraphics.drawImage(srcImage5,0,0,imageWidth,imageHeight, this);
                  break;
                default:
                  break;
              } 
       }
	   else			 	
	   { 
	        if (scale==1) offscreenGraphics.drawImage(frameImage, 0, 0, this);
			else 
			{
			    prepscaled(); 
				offscreenGraphics.drawImage(frameImage,0,0,imageWidth, imageHeight, this);
			}
       } 
	   
	   offscreenGraphics.setColor(Color.black);     
	   // Black copies one pixel down and right act as a shadow under the white text drawn next.
	   offscreenGraphics.drawString(decodeString(""), imageWidth/2-16+1, imageHeight/2-4-6+1);
	   offscreenGraphics.drawString(decodeString(""), imageWidth/2-20+1, imageHeight/2+2+1);
	   offscreenGraphics.setColor(Color.white); 
	   offscreenGraphics.drawString(decodeString(""), imageWidth/2-16, imageHeight/2-4-6);
	   offscreenGraphics.drawString(decodeString(""), imageWidth/2-20, imageHeight/2+2);
	   
	   g.drawImage(offscreenImage,0,0,this);  
	  return;
    }
	
	if (frameImage!=null) 
	{   
		if (scale==1) 
		{		
         offscreenGraphics.drawImage(frameImage, 0, 0, this);
		}
	    else		
		{
			prepscaled(); 
			offscreenGraphics.drawImage(frameImage,0,0,imageWidth, imageHeight, this);
		}
		
		if (aniGif!=null) prepaniframe();

		if (scrollEnabled)   scrolltext(offscreenGraphics); 
		g.drawImage(offscreenImage,0,0,this); 
	} 
  }

  /**
   * Paints straight over the offscreen copy instead of clearing the background first, which avoids
   * flicker.
   */
  public final void update(Graphics g) { paint(g); }
  /**
   * Picks a camera distance from a step table keyed on gridHeight in steps of 1 or 2 rows. Taller
   * grids get smaller values, down to negatives from 250 rows up, and the last matching threshold
   * wins. A 100-row grid gives 325, so farDistance is 581.
   */
  public int calcdistance()
  {
    int l =0;
    if (gridHeight>=1) l=28213;
    if (gridHeight>=3) l=14000;
    if (gridHeight>=5) l=9300;
    if (gridHeight>=7) l=6900;
    if (gridHeight>=9) l=5450;
    if (gridHeight>=10) l=5425;
    if (gridHeight>=12) l=4480;
    if (gridHeight>=14) l=3805;
    if (gridHeight>=16) l=3300;
    if (gridHeight>=18) l=2905;
    if (gridHeight>=20) l=2590;
    if (gridHeight>=22) l=2330; 
    if (gridHeight>=24) l=2110;
    if (gridHeight>=26) l=1930;
    if (gridHeight>=28) l=1772;
    if (gridHeight>=30) l=1639; 
    if (gridHeight>=32) l=1521;
    if (gridHeight>=34) l=1416;
    if (gridHeight>=36) l=1324;
    if (gridHeight>=38) l=1242;
    if (gridHeight>=40) l=1169;
    if (gridHeight>=42) l=1101;
    if (gridHeight>=44) l=1040;
    if (gridHeight>=46) l=985;
    if (gridHeight>=48) l=934;
    if (gridHeight>=50) l=887;
    if (gridHeight>=52) l=843;
    if (gridHeight>=54) l=803;
    if (gridHeight>=56) l=766;
    if (gridHeight>=58) l=731;
    if (gridHeight>=60) l=699;
    if (gridHeight>=62) l=668;
    if (gridHeight>=64) l=640;
    if (gridHeight>=66) l=613;
    if (gridHeight>=68) l=588;
    if (gridHeight>=70) l=564;
    if (gridHeight>=72) l=542;
    if (gridHeight>=74) l=521;
    if (gridHeight>=76) l=501;
    if (gridHeight>=78) l=482;
    if (gridHeight>=80) l=464;
    if (gridHeight>=82) l=447;
    if (gridHeight>=84) l=431;
    if (gridHeight>=86) l=415;
    if (gridHeight>=88) l=401;
    if (gridHeight>=90) l=387;
    if (gridHeight>=92) l=373;
    if (gridHeight>=94) l=360;
    if (gridHeight>=96) l=348;
    if (gridHeight>=98) l=336;
    if (gridHeight>=100) l=325;
    if (gridHeight>=102) l=314;
    if (gridHeight>=104) l=303;
    if (gridHeight>=106) l=293; 
    if (gridHeight>=108) l=283;
    if (gridHeight>=110) l=274;
    if (gridHeight>=112) l=265;
    if (gridHeight>=114) l=256;
    if (gridHeight>=116) l=248;
    if (gridHeight>=118) l=239;
    if (gridHeight>=120) l=232;
    if (gridHeight>=122) l=224;
    if (gridHeight>=124) l=217;
    if (gridHeight>=126) l=210;
    if (gridHeight>=128) l=203;
    if (gridHeight>=130) l=197;
    if (gridHeight>=132) l=190;
    if (gridHeight>=134) l=184;
    if (gridHeight>=136) l=178;
    if (gridHeight>=138) l=172;
    if (gridHeight>=140) l=166;
    if (gridHeight>=142) l=161;
    if (gridHeight>=144) l=156;
    if (gridHeight>=146) l=150;
    if (gridHeight>=148) l=145;
    if (gridHeight>=150) l=141;
    if (gridHeight>=152) l=136;
    if (gridHeight>=154) l=131;
    if (gridHeight>=156) l=127;
    if (gridHeight>=158) l=122;
    if (gridHeight>=160) l=118;
    if (gridHeight>=162) l=114;
    if (gridHeight>=164) l=110;
    if (gridHeight>=166) l=106;
    if (gridHeight>=168) l=102;
    if (gridHeight>=170) l=98;
    if (gridHeight>=172) l=94;
    if (gridHeight>=174) l=91;
    if (gridHeight>=176) l=87;
    if (gridHeight>=178) l=84;
    if (gridHeight>=180) l=80;
    if (gridHeight>=182) l=77;
    if (gridHeight>=184) l=74;
    if (gridHeight>=186) l=71;
    if (gridHeight>=188) l=68;
    if (gridHeight>=190) l=65;
    if (gridHeight>=192) l=62;
    if (gridHeight>=194) l=59;
    if (gridHeight>=196) l=56;
    if (gridHeight>=198) l=53;
    if (gridHeight>=200) l=51;
    if (gridHeight>=202) l=48;
    if (gridHeight>=204) l=45;
    if (gridHeight>=206) l=43;
    if (gridHeight>=208) l=40;
    if (gridHeight>=210) l=38;
    if (gridHeight>=212) l=36;
    if (gridHeight>=214) l=33;
    if (gridHeight>=216) l=31;
    if (gridHeight>=218) l=29;
    if (gridHeight>=220) l=26;
    if (gridHeight>=222) l=24;
    if (gridHeight>=224) l=22;
    if (gridHeight>=226) l=20;
    if (gridHeight>=228) l=18;
    if (gridHeight>=230) l=16;
    if (gridHeight>=232) l=14;
    if (gridHeight>=234) l=12;
    if (gridHeight>=236) l=10;
    if (gridHeight>=238) l=9;
    if (gridHeight>=240) l=7; 
    if (gridHeight>=242) l=5;
    if (gridHeight>=244) l=3;
    if (gridHeight>=246) l=1;
    if (gridHeight>=248) l=0;
    if (gridHeight>=250) l=-2;
    if (gridHeight>=252) l=-3;
    if (gridHeight>=254) l=-5;
    if (gridHeight>=256) l=-6;
    if (gridHeight>=258) l=-8;
    if (gridHeight>=260) l=-9;
    if (gridHeight>=262) l=-11;
    if (gridHeight>=264) l=-12;
    if (gridHeight>=266) l=-14;
    if (gridHeight>=268) l=-15;
    if (gridHeight>=270) l=-17;
    if (gridHeight>=272) l=-18;
    if (gridHeight>=274) l=-19;
    if (gridHeight>=276) l=-21;
    if (gridHeight>=278) l=-22;
    if (gridHeight>=280) l=-23;
    if (gridHeight>=282) l=-24;
    if (gridHeight>=284) l=-26;
    if (gridHeight>=286) l=-27;
    if (gridHeight>=288) l=-28;
    if (gridHeight>=290) l=-29;
    if (gridHeight>=292) l=-30;
    if (gridHeight>=294) l=-31;
    if (gridHeight>=296) l=-33;
    if (gridHeight>=298) l=-34;
    if (gridHeight>=300) l=-35;
    return(l);
  }
  /**
   * Builds the incremental rotation from the three per-frame angles and multiplies it onto the
   * accumulated rotation, which is stored back. Each corner is then transformed as a row vector
   * and projected with a focal length of 256 around the grid centre. With the identity rotation
   * and farDistance 581, corner (64,-64,-64) gets depth 517 and screen point (106,18) on a 150x100
   * grid.
   */
  private final void projectVertices()
  {
    int count = VERTEX_COUNT;
    int source = 0, target = 0;
    float sinX = (float) Math.sin(angleX);
    float cosX = (float) Math.cos(angleX);
    float sinY = (float) Math.sin(angleY);
    float cosY = (float) Math.cos(angleY);
    float sinZ = (float) Math.sin(angleZ);
    float cosZ = (float) Math.cos(angleZ);
    float sinXsinZ = sinX*sinZ;
    float sinXcosZ = sinX*cosZ;
    rot00 = cosY*cosZ + sinXsinZ*sinY;
    rot01 = sinXcosZ*sinY - sinZ*cosY;
    rot02 = sinY*cosX;
    rot10 = sinZ*cosX;
    rot11 = cosX*cosZ;
    rot12 = -sinX;
    rot20 = sinXsinZ*cosY - sinY*cosZ;
    rot21 = sinY*sinZ + sinXcosZ*cosY;
    rot22 = cosX*cosY;
    // add this frame's rotation to the current orientation
    float m00 = rotation[0]*rot00 + rotation[1]*rot10 + rotation[2]*rot20;
    float m01 = rotation[0]*rot01 + rotation[1]*rot11 + rotation[2]*rot21;
    float m02 = rotation[0]*rot02 + rotation[1]*rot12 + rotation[2]*rot22;
    float m10 = rotation[3]*rot00 + rotation[4]*rot10 + rotation[5]*rot20;
    float m11 = rotation[3]*rot01 + rotation[4]*rot11 + rotation[5]*rot21;
    float m12 = rotation[3]*rot02 + rotation[4]*rot12 + rotation[5]*rot22;
    float m20 = rotation[6]*rot00 + rotation[7]*rot10 + rotation[8]*rot20;
    float m21 = rotation[6]*rot01 + rotation[7]*rot11 + rotation[8]*rot21;
    float m22 = rotation[6]*rot02 + rotation[7]*rot12 + rotation[8]*rot22;
    rotation[0] = m00;
    rotation[1] = m01;
    rotation[2] = m02;
    rotation[3] = m10;
    rotation[4] = m11;
    rotation[5] = m12;
    rotation[6] = m20;
    rotation[7] = m21;
    rotation[8] = m22;
    do
    {
      float x = cubeVertices[source++];
      float y = cubeVertices[source++];
      float z = cubeVertices[source++];
      float rotatedX = x*m00 + y*m10 + z*m20;
      float rotatedY = x*m01 + y*m11 + z*m21;
      // Depth is truncated to an int before the divide; it must stay positive, which the corners'
      // distance from the centre (at most about 111) keeps true as long as farDistance exceeds
      // that.
      int depth = (int) (x*m02 + y*m12 + z*m22) + farDistance;
      projected[target++] = (int) (rotatedX*(256.0/depth) + halfCols);
      projected[target++] = (int) (rotatedY*(256.0/depth) + halfRows);
      projected[target++] = depth;
    } while (--count > 0);
  }

  /**
   * Applies the same accumulated rotation to the eight corner normals, with the row-vector
   * convention used in projectVertices, leaving x,y,z triples in rotatedNormals for
   * drawShadedQuad.
   */
  private final void transformNormals()
  {
    int source = 0, target = 0;
    float m00 = rotation[0];
    float m01 = rotation[1];
    float m02 = rotation[2];
    float m10 = rotation[3];
    float m11 = rotation[4];
    float m12 = rotation[5];
    float m20 = rotation[6];
    float m21 = rotation[7];
    float m22 = rotation[8];
    int count = VERTEX_COUNT;
    do
    {
      float x = (float) baseNormals[source++];
      float y = (float) baseNormals[source++];
      float z = (float) baseNormals[source++];
      float rotatedX = x*m00 + y*m10 + z*m20;
      float rotatedY = x*m01 + y*m11 + z*m21;
      float rotatedZ = x*m02 + y*m12 + z*m22;
      rotatedNormals[target++] = rotatedX;
      rotatedNormals[target++] = rotatedY;
      rotatedNormals[target++] = rotatedZ;
    } while (--count>0);
  }

  /**
   * Keeps faces whose first three projected corners give a non-positive 2D cross product, that is,
   * those wound the visible way on a y-down screen. Only three corners are needed for a planar
   * quad, so the fourth index is skipped.
   */
  private final void cullFaces() 
  {  int corner=0;
    visibleCount = 0;
    int cornerCount=FACE_COUNT*4, visible=0;
    int faceStart=0;
    while (faceStart<cornerCount) 
	{
		int v1=faceVertexIndex[corner++];
        int v2=faceVertexIndex[corner++];
        int v3=faceVertexIndex[corner++];
        corner++;
		// projected[v] is screen x and projected[v+1] screen y, since each corner's slot starts at
		// a multiple of 3.
		int facing=(projected[v2]-projected[v1]) * 
        (projected[v3+1]-projected[v1+1]) - (projected[v3]-projected[v1]) * 
        (projected[v2+1]-projected[v1+1]);
        
		 if (facing <= 0)  
		 {
         visibleCount++; 
         visibleFaces[visible++] = faceStart; 
		 }
           faceStart+=4;
     }
  }
  /**
   * Draws the visible faces from the last recorded to the first. faceStart >> 2 recovers the face
   * number, which picks that face's texture.
   */
  private final void drawFlatFaces() 
  {
    int i = visibleCount;
    do 
	{
      i--; 
	  int faceStart = visibleFaces[i];  
	  switch (faceStart>>2) 
	  {
         case 0 : drawFlatQuad(faceStart, texture0); break; 
         case 1 : drawFlatQuad(faceStart, texture1); break; 
         case 2 : drawFlatQuad(faceStart, texture2); break; 
         case 3 : drawFlatQuad(faceStart, texture3); break; 
         case 4 : drawFlatQuad(faceStart, texture4); break; 
         case 5 : drawFlatQuad(faceStart, texture5); break; 
         default : break;
      } 
    } while  (i > 0) ; 
  }
  /**
   * Same walk as drawFlatFaces, but passing the split channel arrays of each face to the shaded
   * filler.
   */
  private final void drawShadedFaces()
  {
    int i = visibleCount;
    do 
	{
      i--; 
	  int faceStart = visibleFaces[i];  
	  switch (faceStart>>2) 
	  {
         case 0 : drawShadedQuad(faceStart, tex0Red, tex0Green, tex0Blue, faceShade[i]); break; 
         case 1 : drawShadedQuad(faceStart, tex1Red, tex1Green, tex1Blue, faceShade[i]); break; 
         case 2 : drawShadedQuad(faceStart, tex2Red, tex2Green, tex2Blue, faceShade[i]); break; 
         case 3 : drawShadedQuad(faceStart, tex3Red, tex3Green, tex3Blue, faceShade[i]); break; 
         case 4 : drawShadedQuad(faceStart, tex4Red, tex4Green, tex4Blue, faceShade[i]); break; 
         case 5 : drawShadedQuad(faceStart, tex5Red, tex5Green, tex5Blue, faceShade[i]); break; 
         default : break;
      } 
    } while  (i > 0) ; 
  }
  /**
   * Fills one quad with texture and lighting. The texture coordinates of the four corners are
   * fixed, and the normals at the corners become 8.8 coordinates into offsetTable. Both are
   * interpolated down the edges and across each row, and every pixel is the saturated sum of the
   * texel channel and its lighting offset. For a corner normal x of 0.577, u is (73+127)<<8 =
   * 51200.
   */
  private final void drawShadedQuad(int i
  , short[] texR, short[] texG, short[] texB, int intensity) 
  {
    int shade1 = 128-(int)(rotatedNormals[faceVertexIndex[i]+2] * 220.0);
    int nu1 = (((int)(rotatedNormals[faceVertexIndex[i]] * 128.0) + 127) << 8);
    int nv1 = (((int)(rotatedNormals[faceVertexIndex[i]+1] * 128.0) + 127) << 8);
    int x1 = projected[faceVertexIndex[i]];
    int y1 = projected[faceVertexIndex[i++]+1];
    int shade2 = 128-(int)(rotatedNormals[faceVertexIndex[i]+2] * 220.0);
    int nu2 = (((int)(rotatedNormals[faceVertexIndex[i]] * 128.0) + 127) << 8);
    int nv2 = (((int)(rotatedNormals[faceVertexIndex[i]+1] * 128.0) + 127) << 8);
    int x2 = projected[faceVertexIndex[i]];
    int y2 = projected[faceVertexIndex[i++]+1];
    int shade3 = 128-(int)(rotatedNormals[faceVertexIndex[i]+2] * 220.0);
    int nu3 = (((int)(rotatedNormals[faceVertexIndex[i]] * 128.0) + 127) << 8);
    int nv3 = (((int)(rotatedNormals[faceVertexIndex[i]+1] * 128.0) + 127) << 8);
    int x3 = projected[faceVertexIndex[i]];
    int y3 = projected[faceVertexIndex[i++]+1];
    int shade4 = 128-(int)(rotatedNormals[faceVertexIndex[i]+2] * 220.0);
    int nu4 = (((int)(rotatedNormals[faceVertexIndex[i]] * 128.0) + 127) << 8);
    int nv4 = (((int)(rotatedNormals[faceVertexIndex[i]+1] * 128.0) + 127) << 8);
    int x4 = projected[faceVertexIndex[i]];
    int y4 = projected[faceVertexIndex[i++]+1];
	
	// the clamped shade values are not used further
	if (shade1<0) shade1 = 0;
	if (shade2<0) shade2 = 0; 
	if (shade3<0) shade3 = 0; 
	if (shade4<0) shade4 = 0; 

    int minimum,maximum;
    // Finds the top and bottom rows of the quad; rows from minimum up to maximum-1 are filled. No
    // clipping is done, so every corner must project inside the grid.
    if (y1>y2)
    {
      minimum = y2;
      maximum = y1;
    } 
	else
    {
      minimum = y1;
      maximum = y2;
    }
    if (minimum > y3) minimum = y3;
	else if (maximum < y3)  maximum = y3; 
    if (minimum > y4)  minimum = y4;
	else if (maximum < y4)  maximum = y4;   
    int rows = maximum-minimum;
    if (rows <= 0) return; 
    // Texture corners run (255,255), (255,0), (0,0), (0,255) in 8.8 fixed point, so each face
    // shows the whole texture.
    interpolateEdgeBuffer(x1, y1, 0xff00, 0xff00, x2, y2, 0xff00, 0);
    interpolateEdgeBuffer(x2, y2, 0xff00, 0, x3, y3, 0, 0);
    interpolateEdgeBuffer(x3, y3, 0, 0, x4, y4, 0, 0xff00);
    interpolateEdgeBuffer(x4, y4, 0, 0xff00, x1, y1, 0xff00, 0xff00);
    // Same edges again with normal coordinates, filling edgeTable at the same indices as
    // scanEdges.
    interpolateEdge(x1, y1, nu1, nv1, x2, y2, nu2, nv2);
    interpolateEdge(x2, y2, nu2, nv2, x3, y3, nu3, nv3);
    interpolateEdge(x3, y3, nu3, nv3, x4, y4, nu4, nv4);
    interpolateEdge(x4, y4, nu4, nv4, x1, y1, nu1, nv1);
    
    int[] sl = scanEdges;
    int[] edge = edgeTable;
    int[] target = pixels;
    int[] col1 = colorRed;
    int[] col2 = colorGreen;
    int[] col3 = colorBlue;
    int[] off = offsetTable;
	
    int width = gridWidth;
    
	// Starts one row above the top because the loop adds the width before each row.
	int index = (minimum-1)*width;
    int left = minimum+minimum+minimum;
    int right = left+edgeOffset;
    do {
      index += width;
      // Each row reads x,u,v from the first half at left and the matching triple at right,
      // advancing both by three.
      int x = sl[left++];
      int span = sl[right++]-x;
      int nu = edge[left];
      int tu = sl[left++];
      int nuEnd = edge[right];
      int tuEnd = sl[right++];
      int nv = edge[left];
      int tv = sl[left++];
      int nvEnd = edge[right];
      int tvEnd = sl[right++];
      if (span>0) 
      {
        // Per-pixel steps are integer quotients, so the truncation error builds up across a row.
        int du = (tuEnd-tu) / span;
        int dv = (tvEnd-tv) / span;
        int dnu = (nuEnd-nu) / span;
        int dnv = (nvEnd-nv) / span;
        do 
		{
          // High byte of v selects the row and high byte of u the column of the 256x256 texture.
          int texel = (tv&0xff00) + (tu>>8);
          int light = (nv&0xff00) + (nu>>8);

          // Each channel lookup adds the same lighting offset, and the OR works because the three
          // tables return values already shifted into their own byte.
          target[index+x++] = col1[texR[texel] + off[light]]
                            | col2[texG[texel] + off[light]]
                            | col3[texB[texel] + off[light]];

          tu += du;
          tv += dv;
          nu += dnu;
          nv += dnv;
        }    
        while (--span>0);
      }
    } while (--rows > 0);
  }
  
  /**
   * Fills one quad with the whole face texture and no lighting. Edges are stepped into scanEdges,
   * then every row between the top and bottom corners is spanned from the first-half x to the
   * second-half x with linear u/v.
   */
  private final void drawFlatQuad(int i, int[] texture) 
  {
    int x1 = projected[faceVertexIndex[i]];
    int y1 = projected[faceVertexIndex[i++]+1];
    int x2 = projected[faceVertexIndex[i]];
    int y2 = projected[faceVertexIndex[i++]+1];
    int x3 = projected[faceVertexIndex[i]];
    int y3 = projected[faceVertexIndex[i++]+1];
    int x4 = projected[faceVertexIndex[i]];
    int y4 = projected[faceVertexIndex[i++]+1];
  
    int minimum,maximum;
    if (y1>y2) 
	{
      minimum = y2;
      maximum = y1;
    }
	else
    {
      minimum = y1;
      maximum = y2;
    }
    if (minimum > y3)   minimum = y3;
	else if (maximum < y3)    maximum = y3;
    if (minimum > y4)   minimum = y4;
	else if (maximum < y4)   maximum = y4;
    int rows = maximum-minimum;
    if (rows <= 0) return;
    interpolateEdgeBuffer(x1, y1, 0xff00, 0xff00, x2, y2, 0xff00, 0);
    interpolateEdgeBuffer(x2, y2, 0xff00, 0, x3, y3, 0, 0);
    interpolateEdgeBuffer(x3, y3, 0, 0, x4, y4, 0, 0xff00);
    interpolateEdgeBuffer(x4, y4, 0, 0xff00, x1, y1, 0xff00, 0xff00);
    int width = gridWidth;
    int[] sl=scanEdges;
    int[] target=pixels;
    int row = (minimum-1)*width;
    int left = minimum+minimum+minimum;
    int right = left+edgeOffset;
    do 
	{
      row+=width;
      int x = sl[left++];
      int span = sl[right++]-x;
      int tu = sl[left++];
      int tuEnd = sl[right++];
      int tv = sl[left++];
      int tvEnd = sl[right++];
      if (span> 0)
      {
        int du = (tuEnd-tu) / span;
        int dv = (tvEnd-tv) / span;
        do
        {
          // (tv & 0xff00) is the texel row times 256 and tu >> 8 the column, giving an index into
          // the 256x256 texture.
          target[row+x++] = texture[(tv&0x0000ff00) + (tu>> 8)];
          tu += du;
          tv += dv;
        } while (--span> 0);
      }
    } while (--rows> 0);
  } 
  /**
   * Steps one edge from y1 to y2, excluding y2, writing x,u,v per row into edgeTable. Edges going
   * down fill the first half and edges going up the half at edgeOffset, stepped from the lower-y
   * end. x is 16.16 fixed point, so from (10,20) to (30,24) the rows 20..23 get 10, 15, 20, 25.
   */
  private final void interpolateEdge(int x1, int y1, int u1, int v1, int x2, int y2, int u2, int v2) 
  {
    int[] edge = edgeTable;
    // Horizontal edges cover no rows and would divide by zero.
    if (y1==y2) return;
    if (y2<y1)
    {
      // upward edges go to the second half of the table
      int count = y1-y2;
      int index = y2+y2+y2+edgeOffset;
      int dx = ((x1-x2)<< 16) / count;
      int du = (u1-u2) / count;
      int dv = (v1-v2) / count;
      int x = x2<< 16;
      do
      {
        edge[index++] = x>>16;
        // Only whole u/v steps are stored, because the low byte is masked off.
        edge[index++] = u2&0xff00;
        edge[index++] = v2&0xff00;
        x += dx;
        u2 += du;
        v2 += dv;
      } while (--count>0);
      return;
    }
    int count = y2-y1;
    int index = y1+y1+y1;
    int dx = ((x2-x1)<< 16) / count;
    int du = (u2-u1) / count;
    int dv = (v2-v1) / count;
    int x = x1<< 16;
    do
    {
      edge[index++] = x>> 16;
      edge[index++] = u1& 0xff00;
      edge[index++] = v1& 0xff00;
      x += dx;
      u1 += du;
      v1 += dv;
    } while (--count>0);
  }
  /**
   * Identical stepping to interpolateEdge but writing into scanEdges; this is the table that
   * carries texture coordinates and sets each row's span ends.
   */
  private final void interpolateEdgeBuffer(int x1,int y1,int u1,int v1, int x2, int y2,int u2,int v2) 
  {
    int[] offsets=scanEdges;
    if (y1==y2) return;
    if (y2<y1)
    {
      int count = y1-y2;
      int index = y2+y2+y2+edgeOffset;
      int dx = ((x1-x2) << 16) / count;
      int du = (u1-u2) / count;
      int dv = (v1-v2) / count;
      int x = x2<< 16;
      do
      {
        offsets[index++] = x>>16;
        offsets[index++] = u2&0xff00;
        offsets[index++] = v2&0xff00;
        x += dx;
        u2 += du;
        v2 += dv;
      } while (--count>0);
      return;
    }
    int count = y2-y1;
    int index = y1+y1+y1;
    int dx = ((x2-x1)<< 16) / count;
    int du = (u2-u1) / count;
    int dv = (v2-v1) / count;
    int x = x1<< 16;
    do
    {
      offsets[index++] = x>>16;
      offsets[index++] = u1&0xff00;
      offsets[index++] = v1&0xff00;
      x += dx;
      u1 += du;
      v1 += dv;
    } while (--count> 0);
  }
  
  /**
   * Takes each face normal as the normalised cross product of its first two edges from corner 0.
   * Each corner normal is then the normalised average of the faces that list it. Every corner
   * appears in exactly three faces of faceVertexIndex, so a corner normal is (plus or minus 1, 1,
   * 1)/sqrt(3), about 0.577 per axis.
   */
  public void Calc_Normals()
  {
    for (int i=0; i<FACE_COUNT; i++) 
	{
		double x0 = cubeVertices[faceVertexIndex[i*4]];
        double x1 = cubeVertices[faceVertexIndex[i*4+1]];
        double x2 = cubeVertices[faceVertexIndex[i*4+2]];
        double y0 = cubeVertices[faceVertexIndex[i*4]+1];
        double y1 = cubeVertices[faceVertexIndex[i*4+1]+1];
        double y2 = cubeVertices[faceVertexIndex[i*4+2]+1];
        double z0 = cubeVertices[faceVertexIndex[i*4]+2];
        double z1 = cubeVertices[faceVertexIndex[i*4+1]+2];
        double z2 = cubeVertices[faceVertexIndex[i*4+2]+2];

        double nx = (y1-y0)*(z2-z0) - (z1-z0)*(y2-y0);
        double ny = (z1-z0)*(x2-x0) - (x1-x0)*(z2-z0);
        double nz = (x1-x0)*(y2-y0) - (x2-x0)*(y1-y0);
        double sqrt = Math.sqrt(nx*nx+ny*ny+nz*nz); 
        faceNormals[i*3] = nx / sqrt;
        faceNormals[i*3+1] = ny / sqrt;
        faceNormals[i*3+2] = nz / sqrt;
    }
    // vertex normals are the average of the adjacent face normals
    for (int i=0; i<VERTEX_COUNT; i++) 
	{
		int count=0; double nx=0.0, ny=0.0, nz=0.0;
      for (int n=0; n<FACE_COUNT; n++) 
	  {
		 for (int corner=0; corner<4; corner++) 
		 {
			 // faceVertexIndex stores offsets, so corner i is matched as i*3.
			 if (faceVertexIndex[n*4+corner] == (i*3)) 
			 {
               nx += faceNormals[n*3];
               ny += faceNormals[n*3+1];
               nz += faceNormals[n*3+2];
               count++; 
			 }
         }
	  }
       if (count> 0)  
	   {
	     nx /= count; 
	     ny /= count; 
	     nz /= count; 
	   }
        double sqrt = Math.sqrt(nx*nx+ny*ny+nz*nz); 
        
		baseNormals[i*3] = nx / sqrt;
        baseNormals[i*3+1] = ny / sqrt;
        baseNormals[i*3+2] = nz / sqrt;
    }
  }
  /**
   * Runs one frame of geometry. Without recent mouse input the per-frame angles reset to the
   * configured spin; with it the mouse angles stay. It then projects the corners, culls back faces
   * and fills the visible ones with the shaded or flat filler.
   */
  private final void renderFrame() {
     if (mouseActive) 
	 {
      // mouse control ends 10 seconds after the last move
      if (System.currentTimeMillis()-lastMouseTime>10000)    mouseActive = false;
     }
    else
    {
      angleX = targetAngleX;
      angleY = targetAngleY;
      angleZ = targetAngleZ;
    }
    projectVertices();
    cullFaces();
    
    if (shaded)
    {
      transformNormals();
      drawShadedFaces();
      return;
    }
    drawFlatFaces();
  }
  /**
   * When mouse steering is on, turns the pointer offset from the centre into per-frame angles and
   * stamps the time. On a 200-pixel-high image, y=0 gives (100-0)*0.2/200*2 = 0.2 rad per frame
   * about x, while the centre gives 0.
   */
  public synchronized boolean mouseMove(Event e, int x, int y) { 

    if (mouseRotates)
    {
      lastMouseTime = System.currentTimeMillis();
      mouseActive = true;
      angleX = (imageHeight/2-y)*mouseSensitivity/imageHeight*2.0f;
      angleY = (imageWidth/2-x)*(-mouseSensitivity)/imageWidth*2.0f;
      angleZ = 0.0f;
    }
	
    return(true);
  }

    /**
     * Reads the scroll-text parameters and loads the text. Mode 0 is one sideways line; mode 1 is
     * lines rising upward; modes 2 and 3 are lines zooming in or out. It then precomputes the
     * fonts, positions and wave tables its mode needs. Scrolling stays off when the text file
     * parameter is absent or no text was loaded.
     */
    public void scrollinitial() 
    { 
	scrollEnabled = false;
	
	String scrollFile = getParameter(decodeString(""));
	
	if (scrollFile!=null && !scrollFile.equalsIgnoreCase(decodeString("")))  
	{ 
		   String modeText = getParameter(decodeString(""));
	  	   if (modeText==null) modeText = decodeString("");  
		   // An unmatched mode string leaves scrollMode at its previous value.
		   if (modeText.equals(decodeString("")))  scrollMode = 0;  
		   else if (modeText.equals(decodeString("")))    scrollMode = 1;  
		   else if (modeText.equals(decodeString("")))  scrollMode =  2;  
		   else if (modeText.equals(decodeString("")))   scrollMode =  3; 
		   if (scrollMode==0) 
		   {
			   GetTheString(scrollFile,0);
			   if (scrollText!=null)   scrollEnabled=true; 
		   } 
		   else 
		   {
		     GetTheString(scrollFile,1);   
			 if (scrollLines!=null)  scrollEnabled=true; 
		   }
	} 
    
    if (scrollEnabled) { 
	
	 String param = getParameter(decodeString(""));
	 param = (param==null?"":param);
     scrollSpeed=Integer.valueOf(param).intValue();  

	 String fontName = getParameter(decodeString(""));
	 fontName = (fontName==null?decodeString(""):fontName);
	 
	 int fontStyle = 0;  
	 // Style bits add up: the first flag adds 1 and the second adds 2, giving plain, bold, italic
	 // or both. This first lookup has no null default.
	 if (getParameter(decodeString("")).equalsIgnoreCase(decodeString(""))) fontStyle++; 

     param = getParameter(decodeString(""));
	 param = (param==null?decodeString(""):param);
	 if (param.equalsIgnoreCase(decodeString(""))) fontStyle=fontStyle+2; 

     param = getParameter(decodeString("")); 
	 param = (param==null?decodeString(""):param);
     int fontSize=Integer.valueOf(param).intValue();  
	 
	 textFont = new Font(fontName,fontStyle,fontSize);  
	 
	 if (getParameter(decodeString("")).equalsIgnoreCase(decodeString("")))  shadowEnabled = true; 
	 else shadowEnabled = false;  
	 
	 textColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(),
					 Integer.valueOf(getParameter(decodeString(""))).intValue(),
					 Integer.valueOf(getParameter(decodeString(""))).intValue());
	 
	 shadowColor=new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(),
  	  Integer.valueOf(getParameter(decodeString(""))).intValue(),
  	  Integer.valueOf(getParameter(decodeString(""))).intValue());
	 
	 appWidth=size().width;
	 appHeight=size().height;

	 if (scrollMode == 0) 
	 { 
		param = getParameter(decodeString(""));
        param = (param==null?"":param);
        textY = Integer.valueOf(param).intValue();
        // The baseline is clamped so the whole line stays inside the applet vertically.
        if (textY<0) textY = 0;  
	   
        param=getParameter(decodeString(""));
	    param = (param==null?"":param);
	    swayAmplitude=Integer.valueOf(param).intValue();  
	   
	    param = getParameter(decodeString(""));
	    param = (param==null?"":param);
	    swaySpeed=Integer.valueOf(param).intValue();  
	    
	    param = getParameter(decodeString(""));
	    param = (param==null?"":param);
	    waveAmplitude=Integer.valueOf(param).intValue(); 
	    
	    param = getParameter(decodeString(""));
	    param = (param==null?"":param);
	    waveSpeed=Integer.valueOf(param).intValue(); 
	   
     	param = getParameter(decodeString(""));
    	param = (param==null?"":param);
        waveFrequency = Integer.valueOf(param).intValue();

        FontMetrics fm = getGraphics().getFontMetrics(textFont);	
	 
        textWidth  = fm.stringWidth(scrollText); 
	    textHeight = fm.getHeight();  
	    textDescent = fm.getMaxDescent();
	 
	    textX = appWidth;
	  
	    if (textY<(textHeight-textDescent)) textY=textHeight-textDescent; 
	    else if (textY>(appHeight-textDescent)) textY=appHeight-textDescent;  
	   
        if (waveAmplitude!= 0)     
        { 
	      // appWidth+360 entries, so waveOffset (0..360) plus a column below appWidth never runs
	      // past the end.
	      waveTop = new int[appWidth+360]; 
	      waveBottom = new int[appWidth+360]; 
	   
	      for (int wave=0; wave<(appWidth+360); wave++)  
	      { 
	        // Top row of the text band at each column: the baseline minus the text height and
	        // descent, displaced by a sine of frequency times column in degrees.
	        waveTop[wave] = 
	        (int) (waveAmplitude * Math.sin((double)waveFrequency*wave * Math.PI 
	        / 180.0)) - textHeight - textDescent + textY; 
            // Vertical shift that copies a band from the scratch rows at imageHeight back up to
            // waveTop.
            waveBottom[wave] = waveTop[wave]-imageHeight;  
	      } 

	      waveOffset = 360; 
	      // Height of the band moved per column, and the scratch rows added under the offscreen
	      // image.
	      waveBand = textHeight + textDescent + 1; 
	      waveBandInner = waveBand - 1;  
        }
	 }
	 else if (scrollMode==1) 	
	 {
		 param = getParameter(decodeString(""));
         param = (param==null?decodeString(""):param);
		 
         int lineGap=Integer.valueOf(param).intValue();  
		 
         FontMetrics fm = getGraphics().getFontMetrics(textFont);
     	 lineHeight = fm.getHeight()+lineGap; 	 
     	 
		 lineX = new int[scrollLines.length]; 
  		 
		 for (loopIndex=0; loopIndex<scrollLines.length; loopIndex++) 
		 lineX[loopIndex] = (appWidth - fm.stringWidth(scrollLines[loopIndex]))/2; 
	     // Starts one line height below the bottom edge, so the first line enters from below.
	     lineOffset = -lineHeight;  
	 } 
	 else if (scrollMode>=2)
	 { 
		  param = getParameter(decodeString(""));
          param = (param==null?"":param);
          // One font per size from zoomStart to zoomEnd-1; 10 and 40 give 30 fonts, sizes 10..39.
          zoomStart = Integer.valueOf(param).intValue(); 
			  
		  param = getParameter(decodeString(""));
		  param = (param==null?decodeString(""):param);
          zoomEnd   = Integer.valueOf(param).intValue(); 
          zoomSteps = zoomEnd - zoomStart;  
		  
		  textFont = null; 
		  
		  zoomFonts = new Font[zoomSteps]; 
		  
		  int zoomAmount = zoomStart; 
		  
		  for (loopIndex=0; loopIndex<zoomSteps; loopIndex++)   
		  zoomFonts[loopIndex] = new Font(fontName,fontStyle,zoomAmount++); 
		  
		  zoomCenterX  = appWidth / 2.0f;  
		  zoomCenterY = appHeight / 2.0f;    
		  
		  if (scrollMode==3)   
		  { 
		    // Mode 3 starts at the largest font and shrinks; the other zoom modes grow from the
		    // smallest.
		    zoomIndex = zoomSteps-1;
		  } 
		  else 
		  {
		    zoomIndex = 0;  
		  } 
	 }
    }
	} 
	
	/**
	 * Draws the current scroll frame onto g; modes 2 and 3 both go to zoomscroll.
	 */
	public void scrolltext(Graphics g)
	{ 
	  switch (scrollMode)
	  { 
	   case 0 : horizscroll(g); break; 
	   case 1 : vertscroll(g);  break; 
	   default : zoomscroll(g);  break; 
	  } 
	} 
	
	/**
	 * Moves every line up by scrollSpeed per frame, with line n drawn at appHeight - lineOffset +
	 * n*lineHeight. The offset resets once the last line is above the top; with a 200-pixel
	 * applet, 3 lines and a line height of 20, that is after it passes 260.
	 */
	public void vertscroll(Graphics g)
	{ 
	 g.setFont(textFont);
	 lineOffset += scrollSpeed;  
	 
	 if (lineOffset > appHeight+(scrollLines.length*lineHeight))
       lineOffset = -lineHeight;   

       if (shadowEnabled)
       {
        for (int line=0; line<scrollLines.length; line++) 
		{
   		   String q = scrollLines[line]; 
           int tx = lineX[line];  
		   int ypos = appHeight - lineOffset + (line*lineHeight); 
		   g.setColor(shadowColor);  
           g.drawString(q,tx+1,ypos+1);
		   g.setColor(textColor);  
		   g.drawString(q,tx,ypos);
        }
        return;
	   } 
	   g.setColor(textColor); 
	   for (int line=0; line<scrollLines.length; line++)   
       g.drawString(scrollLines[line], 
	   lineX[line], 
	   (appHeight - lineOffset + (line*lineHeight))); 
	} 
	/**
	 * Draws the current line centred in the current zoom font, a quarter of the font height below
	 * centre. It then steps the font index by scrollSpeed and moves to the next line, wrapping,
	 * when the sizes run out.
	 */
	public void zoomscroll(Graphics outPutGraphics)
	{ 
	 String lineText = scrollLines[lineIndex]; 
     outPutGraphics.setFont(zoomFonts[zoomIndex]); 
     FontMetrics fm = 
	 outPutGraphics.getFontMetrics(zoomFonts[zoomIndex]);
     int inx = 
	 (int) (zoomCenterX - fm.stringWidth(lineText)/2.0f);   

	 int iny = (int) (zoomCenterY + fm.getHeight()/4.0f); 
     if (shadowEnabled)
	 { 
	 outPutGraphics.setColor(shadowColor);  
     outPutGraphics.drawString(lineText,inx+1,iny+1);
	 } 
     
	 outPutGraphics.setColor(textColor);  
	 outPutGraphics.drawString(lineText,inx,iny); 
	
	 if (scrollMode==3)   
	 { 
	 zoomIndex -= scrollSpeed; 
	 // Resetting at 1 or below means the smallest font (index 0) is never shown when shrinking.
	 if (zoomIndex <= 1)
	 { 
	  zoomIndex = zoomSteps - 1; 
	  lineIndex++; 
	  if (lineIndex >= scrollLines.length) lineIndex = 0;  
	 }
	 } 
	 else 
	 { 
	 zoomIndex += scrollSpeed;  
	 if ((zoomIndex)>=zoomSteps)
	 { 
	  zoomIndex = 0;  
	  lineIndex++; 
	  if (lineIndex >= scrollLines.length) lineIndex = 0; 
	 } 
	 } 
	} 
	/**
	 * Moves the text left by scrollSpeed per frame and wraps it to the right edge once it has
	 * fully left. Its baseline either bounces (sway) or follows a moving sine wave drawn through
	 * the scratch band below the image.
	 */
	public void horizscroll(Graphics g)
	{ 
      g.setFont(textFont); 	 
	  
	  if  (swayAmplitude==0) swayX = textY;  
      else 
      { 
        swayPhase += swaySpeed; 
        // The absolute sine gives a bounce every 90 phase units, so a swaySpeed of 5 bounces every
        // 18 frames.
        swayX = textY -
        (int) Math.abs( swayAmplitude * Math.sin(
        (swayPhase/90.0) * Math.PI));  
      } 
    if (waveAmplitude != 0)
    { 
	  // copy the wave band below the image, draw the text there and copy it back along the wave
	  for (int column=0; column<appWidth; column++)
	  { 
       int waveY = waveTop[waveOffset+column];
	   // Copies each column's background band down into the scratch rows, so the text is drawn
	   // over what lies under the wave.
	   g.copyArea(column,waveY, 1, waveBand, 0, imageHeight - waveY);
	  } 

	  if (shadowEnabled)
	  {
	   g.setColor(shadowColor);  
	   g.drawString(scrollText, textX+1, imageHeight+textHeight+1);
	  } 
	  
	  g.setColor(textColor);  
	  g.drawString(scrollText, textX, imageHeight+textHeight); 
	 
      for (int column=0; column<appWidth; column++)
	  {
		 // Copies each column back to its own wave height, bending the flat text into the wave.
		 g.copyArea(column, imageHeight, 1, waveBandInner, 0, waveBottom[waveOffset+column]); 
	  } 
		 
	  // Shifting the table offset moves the wave sideways each frame, and adding 360 keeps it
	  // inside the table.
	  waveOffset -= waveSpeed;  
	  if (waveOffset < 0) waveOffset += 360; 
	}
	else 
	{	
	  if (shadowEnabled)
	  {
	   g.setColor(shadowColor); 
	   g.drawString(scrollText,textX+1, swayX+1);
	  }
	   
	  g.setColor(textColor); 
	  g.drawString(scrollText, textX, swayX);  
	}

	textX -= scrollSpeed; 
	
	if (textX < -textWidth) textX = appWidth; 
	} 
  /**
   * Retries GetTheString1 once if the runtime lacks a method used while loading.
   */
  public void GetTheString(String textFile, int mode) 
  { 
    try { GetTheString1(textFile,mode); } 
    catch (NoSuchMethodError nme) 
	{
	GetTheString1(textFile,mode); 
	} 
  } 
  /**
   * Reads the whole text file relative to the document base. Mode 0 stores it as one scrollText
   * with line breaks turned into spaces. Other modes store each line in scrollLines, dropping the
   * CR of a CR LF pair. A URL or read error leaves both fields unset, so scrolling stays off.
   */
  public void  GetTheString1(String textFile, int mode)
  {
	try
    { 
      URL textUrl = new URL(getDocumentBase(),textFile);  
      
	  try { 
		DataInputStream in = new DataInputStream(textUrl.openStream());
		if (in!=null) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

		boolean done = false;
		byte[] tempBuffer = new byte[512];
		int l = 0;

			try
			{
				while (!done)
				{
					int bytes = in.read(tempBuffer, 0, 512);
					if (bytes == -1) done = true; 
					else
					{
						baos.write(tempBuffer, 0, bytes);
						baos.flush();
						l+=bytes; 
					}
				}

				byte[] textBytes = baos.toByteArray();
				baos.close();
		  		in.close(); 
        		System.gc(); 

				if (mode==0) 
				{
				   // single line: line breaks become spaces
				   for (int h=0; h<l; h++)  
				   if (textBytes[h]==0x0d||textBytes[h]==0x0a) textBytes[h]=' '; 

	               // The fallback is the deprecated high-byte constructor with high byte 0, which
	               // maps each byte directly to a char.
	               try { scrollText = new String(textBytes); } 
				   catch (NoSuchMethodError me) { scrollText = new String(textBytes,0); } 
				   return;
				}

				// Counts one more than the number of LFs, plus one more when the text does not end
				// in LF, and scrollLines gets that count minus one. "ab\ncd" gives 2 lines and
				// "ab\r\ncd\n" also gives 2 ("ab" and "cd").
				int lineCount=1; 
				for (int h=0; h<l; h++) if (textBytes[h]=='\n') lineCount++; 
				if (l>0 && textBytes[l-1]!='\n') lineCount++; 
			
				scrollLines = new String[lineCount-1];
				int[] lineStart = new int[lineCount+1];
				int[] lineLength = new int[lineCount+1]; 
	            lineStart[0] = 0; 
			
				int line=0;
				byte previous=0;
				for (int h=0; h<l; h++) 
				{ 
				  byte current = textBytes[h];
				  if (current=='\n') 
				  {  lineStart[line+1] = h + 1;     
				     // A CR right before the LF is left out of the line.
				     if (previous==13) lineLength[line] = h-lineStart[line]-1; 
				     else lineLength[line] = (h-lineStart[line]);  
				     line++;
				  } 
				  previous = current;
			    }

				lineLength[line]=(l-lineStart[line]);
               
				try { 
				  for (int lineNumber=0; lineNumber<(lineCount-1); lineNumber++) 
				  {
				    try { 
				      scrollLines[lineNumber] = new String(textBytes, lineStart[lineNumber], lineLength[lineNumber]);  
	                } catch (NoSuchMethodError ne) {
				      scrollLines[lineNumber] = new String(textBytes, 0, lineStart[lineNumber], lineLength[lineNumber]);
				    } 
				  }
				}  
				catch (StringIndexOutOfBoundsException se) 
				{ 
				  scrollLines = null; 
				} 
				return;
			}
			catch (IOException ioe) { try { in.close(); } catch (IOException e) { } return; } 
		}
	  }
	  catch (IOException e) { return; }
    }
    catch (MalformedURLException me) 
    { 
    }
  }

   /**
    * Shows the configured status text while the pointer is over the applet.
    */
   public final boolean mouseEnter(Event evt, int x, int y) 
   {
    showStatus(statusText);
    return true;
   } 
   public final boolean mouseExit(Event evt, int x, int y)  
   { 
    showStatus("");
    return true; 
   } 
   /**
    * If the page host did not pass the check, brings the helper window to the front at (100,100)
    * and goes no further. Otherwise it calls helperWindow.dck and opens linkUrl, in the named
    * target frame when that option is set. Failures are swallowed, and the event is always
    * reported as handled.
    */
   public final synchronized boolean mouseDown(Event e, int x, int y) 
   { 
	 if (!sameHost)  { 
	  // show the helper window
	  helperWindow.show(); 
	  try { helperWindow.move(100,100); } catch (Exception ce) { } 
	  helperWindow.toFront(); 
	  helperWindow.requestFocus(); 
	  return true; 
	 }

	if (linkUrl == null) return true;

	try {
	   helperWindow.dck();
	   if (hasFrameTarget)
       { 
         getAppletContext().showDocument(linkUrl,
	     getParameter(decodeString("")));  
         return true; 
       }  
	   getAppletContext().showDocument(linkUrl); 
	   return true;
	}  
	catch (Exception ex) { }   
	
    return true; 
   } 

	/**
	 * Accumulated orientation as a row-major 3x3 matrix, starting as the identity and updated by
	 * projectVertices every frame.
	 */
	float[] rotation = new float[9];

	public TmapCube()
	{
		rotation[0] = rotation[4] = rotation[8] = 1.0f;
	}

	int visibleCount;

    /**
     * Corners of a cube 128 units across centred on the origin, as x,y,z triples in corner order
     * 0..7.
     */
    final float cubeVertices[] = {
		-64, -64, -64,
		 64, -64, -64,
		 64,  64, -64,
		-64,  64, -64,
		-64, -64,  64,
		 64, -64,  64,
		 64,  64,  64,
		-64,  64,  64,
	};

	// vertex offsets (vertex number * 3) of the four corners of each face
	final int faceVertexIndex[] = { 9, 6, 3, 0, 12, 15, 18, 21, 3, 6,
		18, 15, 12, 21, 9, 0, 0, 3, 15, 12,
		9, 21, 18, 6 };

  /**
   * Applet size, read again when scrolling is set up; textX is the moving left edge of horizontal
   * text, and textY its configured baseline.
   */
  int appWidth;
  int appHeight;
  int textX;
  int textY;
  int textWidth;
  int textHeight; 
  int textDescent; 
  
  /**
   * Public static flag.
   */
  public static int controlFlag;
  
  String statusText;
  
  /**
   * Per-column top rows of the wave band and the shifts that copy it back from the scratch rows;
   * each is appWidth+360 long.
   */
  int[] waveTop, waveBottom;  

  String scrollText;
  int scrollSpeed;  
  boolean scrollEnabled; 
  boolean shadowEnabled;

  Color textColor, shadowColor;  
  Font textFont;
  
  int waveAmplitude, waveSpeed, waveFrequency; 
  int waveOffset;

  /**
   * Lines used by vertical and zoom modes; scrollMode is 0 horizontal, 1 vertical, 2 zoom in, 3
   * zoom out.
   */
  String[] scrollLines;
  int scrollMode;

  int zoomSteps;
  
  Font[] zoomFonts;      
  
  int zoomStart; int zoomEnd; 
  
  private int swayAmplitude; 
  
  int swayX, swayPhase; int swaySpeed; 
  
  int lineOffset;
  
  int lineHeight;

  int[] lineX; 
  /**
   * zoomIndex selects the current font in zoomFonts and lineIndex the line currently zooming.
   */
  int zoomIndex, lineIndex; 
  
  float zoomCenterX; 
  float zoomCenterY; 
  
  int waveBand, waveBandInner; 

  /**
   * XORs each char with a key chosen by its position mod 5, from a cycle of five values. Applying
   * it twice gives back the input, and the length never changes.
   */
  private static String decodeString(String s)
  {
	char[] chars = s.toCharArray();
	int length = chars.length;
	for (int i = 0; i < length; i++)
	{
		int key;
		switch (i % 5)
		{
			case 0: key = 64; break;
			case 1: key = 37; break;
			case 2: key = 30; break;
			case 3: key = 45; break;
			default: key = 68; break;
		}
		chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
  }
}
