package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for one game screen. load and save return a success flag, and paintTransition and
 * paintFrame are separate drawing passes.
 */
public interface Screen
{
  void onKeyPressed(int keyCode);
  
  void onKeyReleased(int keyCode);
  
  void onSuspendResume(int event);
  
  void layout(int width, int height, int margin);
  
  int getRecordId();
  
  boolean load(DataInputStream in);
  
  boolean save(DataOutputStream out);
  
  int loadResources(int mode);
  
  int enter();
  
  int tick();
  
  void paintTransition(Graphics g);
  
  void paintFrame(Graphics g);
  
  void applyNextState();
  
  void dispose();
}
