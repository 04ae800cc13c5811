package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for one game screen. load and save return a success flag, and paint and paintOverlay
 * are separate drawing passes.
 */
public abstract interface Screen
{
  public abstract void onKeyPressed(int keyCode);
  
  public abstract void setState(int state);
  
  public abstract void setIndex(int index);
  
  public abstract void setPosition(int x, int y, int d);
  
  public abstract int getCount();
  
  public abstract boolean load(DataInputStream in);
  
  public abstract boolean save(DataOutputStream out);
  
  public abstract int getValue(int index);
  
  public abstract int getScore();
  
  public abstract int getLevel();
  
  public abstract void paint(Graphics g);
  
  public abstract void paintOverlay(Graphics g);
  
  public abstract void reset();
  
  public abstract void update();
}
