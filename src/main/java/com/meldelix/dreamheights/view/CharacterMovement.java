/*
 * Holds the parameters of a character's back-and-forth walk: speed, a horizontal range xMin..xMax,
 * a current x, a vertical offset y, a direction flag and the preset track it belongs to. Five
 * static factories each lazily build one shared preset per track. The presets differ only in range
 * and y; all use speed 27 and direction true. Every call to a factory returns the same object with
 * public fields, and the copy constructor produces an independent object with the same values.
 */
package com.meldelix.dreamheights.view;

public class CharacterMovement {
    /**
     * Tags each preset; the copy constructor copies it, so a copied movement still reports the
     * track it came from.
     */
    public enum MovementTrack {
       LobbyMovement, VisitorMovement, TrackTwoMovement, TrackOneMovement, BasicMovement
    }

    /**
     * The presets set only the range, never x, so x stays at its default of 0.
     */
    public static CharacterMovement BasicMovement() {
        if (sBasicMovement == null) {
            sBasicMovement = new CharacterMovement();
            sBasicMovement.speed = 27;
            sBasicMovement.xMin = 65f;
            sBasicMovement.xMax = 240f;
            sBasicMovement.y = 0f;
            sBasicMovement.direction = true;
            sBasicMovement.track = MovementTrack.BasicMovement;
        }
        return sBasicMovement;
    }

    public static CharacterMovement TrackOneMovement() {
        if (sTrackOneMovement == null) {
            sTrackOneMovement = new CharacterMovement();
            sTrackOneMovement.speed = 27;
            sTrackOneMovement.xMin = 70f;
            sTrackOneMovement.xMax = 245f;
            sTrackOneMovement.y = 3f;
            sTrackOneMovement.direction = true;
            sTrackOneMovement.track = MovementTrack.TrackOneMovement;
        }
        return sTrackOneMovement;
    }

    public static CharacterMovement TrackTwoMovement() {
        if (sTrackTwoMovement == null) {
            sTrackTwoMovement = new CharacterMovement();
            sTrackTwoMovement.speed = 27;
            sTrackTwoMovement.xMin = 75f;
            sTrackTwoMovement.xMax = 250f;
            sTrackTwoMovement.y = 6f;
            sTrackTwoMovement.direction = true;
            sTrackTwoMovement.track = MovementTrack.TrackTwoMovement;
        }
        return sTrackTwoMovement;
    }

    /**
     * Narrowest preset: 140 units wide (90..230), against 175 for the others. It is also the only
     * one with a negative y.
     */
    public static CharacterMovement VisitorMovement() {
        if (sVisitorMovement == null) {
            sVisitorMovement = new CharacterMovement();
            sVisitorMovement.speed = 27;
            sVisitorMovement.xMin = 90f;
            sVisitorMovement.xMax = 230f;
            sVisitorMovement.y = -2f;
            sVisitorMovement.direction = true;
            sVisitorMovement.track = MovementTrack.VisitorMovement;
        }
        return sVisitorMovement;
    }

    public static CharacterMovement LobbyMovement() {
        if (sLobbyMovement == null) {
            sLobbyMovement = new CharacterMovement();
            sLobbyMovement.speed = 27;
            sLobbyMovement.xMin = 60f;
            sLobbyMovement.xMax = 235f;
            sLobbyMovement.y = 21f;
            sLobbyMovement.direction = true;
            sLobbyMovement.track = MovementTrack.LobbyMovement;
        }
        return sLobbyMovement;
    }

    public static float MaxDuration() {
        return 5f;
    }

    public static float MinDuration() {
        return 1f;
    }

    public CharacterMovement() {
    }

    /**
     * Copies every field, including x, so a copy of a preset starts with the preset's x. That is 0
     * unless the shared preset was changed.
     */
    public CharacterMovement(CharacterMovement other) {
        speed = other.speed;
        xMax = other.xMax;
        xMin = other.xMin;
        x = other.x;
        y = other.y;
        direction = other.direction;
        track = other.track;
    }

    public float speed;
    public float xMin;
    public float xMax;
    public float x;
    public float y;
    public boolean direction;
    public MovementTrack track;

    /**
     * Cache for BasicMovement(), null until its first call; the other four fields do the same for
     * their factories.
     */
    static CharacterMovement sBasicMovement = null;
    static CharacterMovement sTrackOneMovement = null;
    static CharacterMovement sTrackTwoMovement = null;
    static CharacterMovement sVisitorMovement = null;
    static CharacterMovement sLobbyMovement = null;
}
