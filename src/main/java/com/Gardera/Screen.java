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
  
  public abstract void onKeyReleased(int state);
  
  public abstract void onSuspendResume(int index);
  
  public abstract void layout(int x, int y, int d);
  
  public abstract int getRecordId();
  
  public abstract boolean load(DataInputStream in);
  
  public abstract boolean save(DataOutputStream out);
  
  public abstract int loadResources(int index);
  
  public abstract int enter();
  
  public abstract int tick();
  
  public abstract void paintTransition(Graphics g);
  
  public abstract void paintFrame(Graphics g);
  
  public abstract void applyNextState();
  
  public abstract void dispose();
}
