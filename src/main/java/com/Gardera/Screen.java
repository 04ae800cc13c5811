package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for one game screen. load and save return a success flag, and paintTransition and
 * paintFrame are separate drawing passes.
 */
public abstract interface Screen
{
  public abstract void onKeyPressed(int keyCode);
  
  public abstract void onKeyReleased(int keyCode);
  
  public abstract void onSuspendResume(int event);
  
  public abstract void layout(int width, int height, int margin);
  
  public abstract int getRecordId();
  
  public abstract boolean load(DataInputStream in);
  
  public abstract boolean save(DataOutputStream out);
  
  public abstract int loadResources(int mode);
  
  public abstract int enter();
  
  public abstract int tick();
  
  public abstract void paintTransition(Graphics g);
  
  public abstract void paintFrame(Graphics g);
  
  public abstract void applyNextState();
  
  public abstract void dispose();
}
