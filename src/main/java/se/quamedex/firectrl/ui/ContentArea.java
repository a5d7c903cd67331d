package se.quamedex.firectrl.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.io.ArmListener;
import se.quamedex.firectrl.ui.screens.ScreenInterface;

/**
 * Holds the current screen and paints a background image with a mask colored by the arm status.
 */
public class ContentArea
   extends JPanel
   implements ArmListener
{
   private Image                mBackgroundImage = null;
   private boolean              mHasBackgroundImage= true;

   private Color                mBGImageMaskColor=              new Color(255,255,255,200),
                                mBGImageMaskColorSemiArmed=     new Color(255,255,0,200),
                                mBGImageMaskColorArmed=         new Color(255,0,0,200);
   private int                  mBGImageHeight=0,
                                mBGImageWidth=0;

   private ScreenInterface      mCurrentScreen=null;

   // Flashing stuff for when the master arm is set but not fully armed
   private Timer                mFlashTimer=null;
   private long                 mFlashStart=0L;
   private final long           FLASHINTERVAL = 500L,
                                FLASHINTERVALNS=FLASHINTERVAL*1000000L;
   
   public ContentArea(ScreenInterface screen)
   {
      super(new BorderLayout());
      init();
      switchScreen(screen);

      FireCtrl.getInstance().addArmListener(this);
   }

   /**
    * This method implementation arranges to flash the background whenever the masterarm
    * is set but fullyarm is not yet engaged, and then merely delegates to a repaint
    * of our parent.
    */
   public synchronized void armStatusChanged(boolean master, boolean joystick)
   {
      // Only one flash timer exists at a time; it stops itself once master arm is off or full arm
      // is reached. The timer's check and its stop hold the same lock as this method.
      if(master && !FireCtrl.getInstance().isFullyArmed() && mFlashTimer == null)
      {
         mFlashStart = SSSTimer.getCurrentNanos();
         mFlashTimer = new Timer("Arm Flash Timer");
         TimerTask task = new TimerTask()
         {
            public void run()
            {
               synchronized(ContentArea.this)
               {
                  if(FireCtrl.getInstance().isMasterArmed() && !FireCtrl.getInstance().isFullyArmed())
                     ContentArea.this.getParent().repaint();
                  else   // arm state changed, stop flashing
                  {
                     mFlashTimer.cancel();
                     mFlashTimer = null;
                  }
               }
            }
         };
         mFlashTimer.scheduleAtFixedRate(task,FLASHINTERVAL,FLASHINTERVAL);
      }
      if(getParent() != null)
         getParent().repaint();
   }

   public ScreenInterface getScreen()
   {
      return mCurrentScreen;
   }

   private void init()
   {
      // The file in the home directory takes priority over the copy bundled in the jar.
      String path = GUI.getHomeDir()+"share"+File.separator+"background.gif";
      File bgfile = new File(path);
      ImageIcon icon=null;
      if(bgfile.exists() && bgfile.canRead())
      {
         icon = new ImageIcon(path);
         mBackgroundImage = icon.getImage();
      }
      else
      {
         // not in the app home directory, fall back to the jar resource
         ClassLoader cl = getClass().getClassLoader();
         URL url = cl.getResource("se/quamedex/firectrl/rsrc/background.gif");
         if(url != null)
         {
            icon = new ImageIcon(url);
            mBackgroundImage = icon.getImage();
         }
         else
         {
            mHasBackgroundImage = false;
            if(GUI.DEMOMODE)
               System.err.println("Failed to load background image ...");
         }
      }
      if(mBackgroundImage != null)
      {
         // A size of -1 while the image is still loading prevents drawing the background.
         mBGImageHeight = mBackgroundImage.getHeight(null);
         mBGImageWidth = mBackgroundImage.getWidth(null);
      }
   }
   
   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      int w = getWidth();
      int h = getHeight();
      // Draw the background image in the bottom-right corner
      if(mHasBackgroundImage && (mBGImageHeight > 0 && mBGImageWidth > 0))
      {
         int x = w-mBGImageWidth;
         int y = h-mBGImageHeight;
         g.drawImage(
            mBackgroundImage, 
            x,
            y,
            mBGImageWidth,
            mBGImageHeight,
            null
         );
      }
      // Draw a translucent mask over the whole panel, colored by the current arm status
      Color oldc = g.getColor();
      Color bgc = null;
      FireCtrl fc = FireCtrl.getInstance();
      // Semi-armed flashing takes precedence over the steady armed or joystick colors.
      if(fc.isMasterArmed() && !fc.isFullyArmed())
      {
         // alternate colors every flash interval
         long flashstep = (SSSTimer.getCurrentNanos() - mFlashStart) / FLASHINTERVALNS;
         bgc = (flashstep%2)==0 ? mBGImageMaskColorSemiArmed : mBGImageMaskColor;
      }
      else if(fc.isArmed())
      {
         bgc = mBGImageMaskColorArmed;
      }
      else if(fc.isJoystickPresent() && fc.isMasterArmed())
         bgc = mBGImageMaskColorSemiArmed;
      else
         bgc = mBGImageMaskColor;
      g.setColor(bgc);
      g.fillRect(0,0,w,h);
      g.setColor(oldc);
   }

   public void switchScreen(ScreenInterface screen)
   {
      // A null screen also fails this test, so the null check below is never reached with null.
      if(!(screen instanceof Component))
         throw new IllegalArgumentException("Screen passed to ContentArea.switchScreen MUST be a descendant of Component!");
      if(screen != null)
      {
         Component oldc = (Component)mCurrentScreen;
         Component c = (Component)screen;
         // The new screen is added before the old one is removed, so the area is never left empty.
         add(c, BorderLayout.CENTER);
         if(oldc != null && oldc != c)
            remove(oldc);
         if(mCurrentScreen != null)
            mCurrentScreen.setVisible(false);
         mCurrentScreen = screen;
         mCurrentScreen.setVisible(true);
      }
   }
}
