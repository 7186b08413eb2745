/*
 * Stand-in for the handset maker's full-screen game canvas, which no package registry serves:
 * only what this project calls. It is a plain GameCanvas that hands every key press to KEYPRESSED.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

   protected GAMECANVAS(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
   }

   protected void keyPressed(int keyCode) {
      KEYPRESSED(keyCode);
   }

   public void KEYPRESSED(int keyCode) {
   }
}
