/*
 * Drives a transformed body's health through the phases held in BaoshiBodyState, using Body as the
 * platform hooks for health, food, effects and saving. State changes are followed by body.persist.
 * Health writes made here run inside write(), which raises authorizedWrite so that
 * rejectHealthWrite lets them through. While active, outside writes are blocked if they are
 * non-finite, non-positive, made during a transition, or an increase. resetSession chains entry
 * completion, a hit for the whole form health, a retaliation claim and returnOriginal to bring an
 * active body back.
 */
package com.example.mymod.baoshi;

import java.util.Objects;

/** Platform-independent owner of the form's health lifecycle and Kersain retaliation. */
public final class BaoshiLifeCycle {
  public interface Body { void setHealth(float value); void setFood(int value, float saturation, float exhaustion); void clearFormEffects(); float originalMaximum(); void persist(BaoshiBodyState state); }
  private final BaoshiBodyState state; private final Body body; private boolean authorizedWrite;
  public BaoshiLifeCycle(BaoshiBodyState state,Body body){this.state=Objects.requireNonNull(state);this.body=Objects.requireNonNull(body);}
  public boolean active(){return state.phase()!=BaoshiBodyState.Phase.ORIGINAL;} public boolean transitioning(){return active()&&state.phase()!=BaoshiBodyState.Phase.MANIFESTED;}
  /**
   * Example, manifested with current 10: a request of 8 passes, 12 is rejected as an increase, and
   * 0 or NaN is rejected. In any other active phase, every unauthorized write is rejected.
   */
  public boolean rejectHealthWrite(float requested,float current){return active()&&!authorizedWrite&&(!Float.isFinite(requested)||requested<=0.0F||transitioning()||requested>current);}
  /**
   * Persists whether or not cultivate succeeds. Only success applies the form's health and food.
   */
  public boolean enter(BaoshiBodyState.OriginalBody original){ if(!state.cultivate(original)){body.persist(state);return false;} body.persist(state);restoreActiveBody();return true; }
  /**
   * Health is floored at 1 so a zero form health never writes a dead body. Food is set to 20 with
   * zero saturation and exhaustion.
   */
  public void restoreActiveBody(){if(!active())return; write(()->{body.setHealth(Math.max(1f,state.formHealth()));body.setFood(20,0f,0f);});}
  public void finishEntry(){ if(state.finishEntry())body.persist(state); }
  /** Routes damage into the form; a breaking hit leaves the body at 1 health and deals nothing. */
  public float finalDamage(float amount){ if(!active())return amount; if(transitioning())return 0f; if(!Float.isFinite(amount)||amount<=0f)return 0f; boolean broken=state.damage(amount); body.persist(state); if(broken){write(()->body.setHealth(1f));return 0f;} return amount; }
  /** Converts a platform event's already-final health loss into an equal form-health loss. */
  public void observeReducedHealth(float current){ if(state.phase()==BaoshiBodyState.Phase.MANIFESTED&&Float.isFinite(current)&&current>0f&&!(current>=state.formHealth())){state.damage(state.formHealth()-current);body.persist(state);} }
  /** Rewinds form health by up to the given amount and returns what was restored. */
  public float rewindKersain(float requested){ if(!Float.isFinite(requested)||requested<=0f)return 0f; float restored=state.rewindKersain(requested); if(restored>0f){body.persist(state);write(()->body.setHealth(state.formHealth()));} return restored; }
  /**
   * perform runs only after a successful claim has been persisted. An already-used claim returns
   * false without running it.
   */
  public boolean retaliate(Runnable perform){ if(!state.claimRetaliation())return false; body.persist(state); perform.run(); return true; }
  /**
   * Each step rereads the phase: an entering body is finished first, a manifested one takes a hit
   * equal to its form health, and any unclaimed retaliation is spent with no action.
   */
  public boolean resetSession(){ if(!active())return false; if(state.phase()==BaoshiBodyState.Phase.ENTERING)finishEntry(); if(state.phase()==BaoshiBodyState.Phase.MANIFESTED)finalDamage(state.formHealth()); retaliate(()->{}); return returnOriginal(); }
  /**
   * A COLLAPSING body must first move to RETURNING through beginReturn. Any other phase but
   * RETURNING ends with false.
   */
  public boolean returnOriginal(){if(state.phase()==BaoshiBodyState.Phase.COLLAPSING){if(!state.beginReturn())return false;body.persist(state);} if(state.phase()!=BaoshiBodyState.Phase.RETURNING)return false;
    // Restored health is computed against body.originalMaximum() at return time. Effects are
    // cleared before the health and food writes, and finishReturn is persisted last.
    var original=state.original();body.clearFormEffects();float restored=original.restoredHealth(body.originalMaximum());write(()->{body.setHealth(restored);body.setFood(original.food(),original.saturation(),original.exhaustion());});state.finishReturn();body.persist(state);return true;}
  /**
   * Saves and restores the previous flag so a nested write doesn't drop authorization early. The
   * finally block resets it even if the action throws.
   */
  private void write(Runnable action){boolean previous=authorizedWrite;authorizedWrite=true;try{action.run();}finally{authorizedWrite=previous;}}
}
