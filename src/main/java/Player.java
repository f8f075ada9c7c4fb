/*
 * Moves one player through five phases in fixed point, where positions and velocities are in 1/16
 * pixel and shifting right by 4 gives pixels. setState picks a phase and sets its start values: 4
 * rests at the start, 0 runs left, 3 jumps, 1 falls with left/right steering and bounces off the
 * side walls, and 2 moves vertically under glideAccel. update advances the current phase by one
 * frame and is expected once per frame. Collisions, item pickups and crash change velocity, score
 * and energy from codes passed in. The position, velocity, spin and phase fields are static, so
 * they are shared by every instance.
 */
import java.util.Random;

public final class Player {
	
	/**
	 * Screen size in pixels, from which ceilingY and the wall limits below are derived.
	 */
	private int screenWidth = 176, screenHeight = 208;
    /**
     * Largest downward speed that still counts as a landing in crash on level 9.
     */
    public static int speedCap = 150;
    private int angleDrag = 3;
    private int spinDecay = -14;
    /**
     * 8448 / 16 = 528 pixels, to the right of maxX, so phase 0 runs left toward the jump point.
     */
    private int startPosX = 8448;
    private int gravityStep = 7;
    private int glideKick = -7;
    private int fallAccel = 7;
    private int startSpeed = -110;
    public int score = 0;
    public int cooldown = 0;
    /**
     * Indexed by item code minus 25, so codes 25 to 34; code 31 gives 1000 points.
     */
    private int[] pointValues = { 0, 0, 50, 70, 100, 100, 1000, 1000, 1000, 0 };
    public int energy = 50;
    /**
     * Energy change per item code minus 25; code 30 adds 10, and addEnergy keeps the result within
     * 0..50.
     */
    private int[] energyCosts = { -2, -2, -10, -2, -2, 10, 0, -2, -2, -2 };
    public static int worldX;
    public static int worldY;
    public static int spin = 0;
    public int targetY;
    public static int phase = 0;
    /**
     * 208 / 3 = 69 pixels; in phase 3, going below this switches to phase 1.
     */
    private int ceilingY = this.screenHeight / 3;
    private int startPosY = 0;
    public int timer = 0;
    private int posX = 0;
    public static int screenX = 0;
    /**
     * 176 * 8 / 10 = 140 and -176 * 3 / 10 = -52 pixels, with integer division truncating toward
     * zero; they are the side walls in phase 1 and the jump point in phase 0.
     */
    public final int maxX = this.screenWidth * 8 / 10;
    public final int minX = -this.screenWidth * 3 / 10;
    private int rightLimit = this.screenWidth * 4 / 5;
    public static int velX = 0;
    private int posY = 0;
    public static int screenY = 0;
    public static int velY = 0;
    private int randomOffset = 25;
    private int spawnGap = 40;
    private int frameCounter = 0;
    private Random random = new Random();
    private int flapForce = 0;
    public int jitter;
    public int glideAccel;
    public boolean bonus = false;
    public boolean crashed = false;
    public int[] sineTable = new int[] { -100, -99, -99, -98, -96, -95, -92, -90, -87, -84, -80, -77, -72, -68, -63, -58, -53, -48, -42, -36, -30, -24, -18, -12, -6, 0, 6, 12, 18, 24, 30, 36, 42, 48, 53, 58, 63, 68, 72, 77, 80, 84, 87, 90, 92, 95, 96, 98, 99, 99, 100, 99, 99, 98, 96, 95, 92,
            90, 87, 84, 80, 77, 72, 68, 63, 58, 53, 48, 42, 36, 30, 24, 18, 12, 6, 0, -6, -12, -18, -24, -30, -36, -42, -48, -53, -58, -63, -68, -72, -77, -80, -84, -87, -90, -92, -95, -96, -98, -99, -99, -100 };

    public Player() {
        setState(4);
    }

    /**
     * The first argument is not used; targetY feeds getAngle, and the player returns to the start
     * in phase 0.
     */
    public final void setTarget(int n, int n2) {
        targetY = n2;
        setState(0);
    }

    public final void launch() {
        setState(2);
    }

    /**
     * Either key's release zeroes flapForce, even while the other key is still held.
     */
    public final void setRightPressed(boolean flag) {
        if (flag) {
            flapForce = 138;
        } else {
            flapForce = 0;
        }
    }

    public final void setLeftPressed(boolean flag) {
        if (flag) {
            flapForce = -138;
        } else {
            flapForce = 0;
        }
    }

    private int windForce() {
        return 0;
    }

    private int updateJitter() {
        // Keeps randomOffset within 0..99, but the result is 0, so jitter never changes velX.
        randomOffset = Math.abs((randomOffset + randomInt(11)) % 100);
        return 0;
    }

    public final void bounce() {
        velY = -110;
    }

    /**
     * Each group of codes pushes the player sideways at 103 (about 6 pixels a frame) and bends
     * velY, costing 1 energy. The group 11, 23, 1005 keeps velX and throws the player up at half
     * speed plus 28, costing 5: velY 120 becomes -88. Phase 1 clamps velX back to ±89 on the next
     * frame.
     */
    public final void setCollision(int n) {
        switch (n) {
            case 0:
            	break;

            case 1:
            case 4:
            case 1001:
                velX = 103;
                velY = -Math.abs(velY) / 4;
                addEnergy(-1);
                break;

            case 2:
            case 7:
            case 10:
                velX = 103;
                velY = velY;
                addEnergy(-1);
                break;
                
            case 9:
			case 1003:
			case 1008:
                velX = 103;
                velY = Math.abs(velY) / 4;
                addEnergy(-1);
                break;

            case 11:
            case 23:
            case 1005:
                velX = velX;
                velY = -Math.abs(velY) / 2 - 28;
                addEnergy(-5);
                break;

            case 12:
            case 24:
            case 1009:
                velX = velX;
                velY = Math.abs(velY) / 2;
                addEnergy(-1);
                break;

            case 13:
            case 16:
            case 1006:
                velX = -103;
                velY = -Math.abs(velY) / 4;
                addEnergy(-1);
                break;

            case 14:
            case 19:
            case 22:
                velX = -103;
                velY = velY;
                addEnergy(-1);
                break;
                
            case 21:
            case 1010:
            case 1012:
                velX = -103;
                velY = Math.abs(velY) / 4;
                addEnergy(-1);
                break;

            default:
                velX = velX;
                velY = velY;
        }
    }

    public final int getDirection() {
        return velX;
    }

    public final int getX() {
        return screenX;
    }

    public final int getY() {
        return screenY;
    }

    public final int getDonkeyX() {
        return worldX >> 4;
    }

    public final int getDonkeyY() {
        return (worldY >> 4) - 5;
    }

    /**
     * Decrementing cooldown here is what makes getScoreBlink alternate for 10 frames after
     * pointsFor.
     */
    public final void update() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        switch (phase) {
            case 0:
                worldX = this.posX;
                worldY = this.posY;
                this.jitter = updateJitter();
                velX -= this.angleDrag;
                // Speed only grows leftward, by 3 a frame, down to -186; the switch to phase 3
                // sets phase directly, so velY is not reset by setState.
                velX = Math.max(Math.min(0, velX), -186);
                this.posX += velX;
                if ((this.posX >> 4) < this.maxX) {
                    phase = 3;
                }
                screenX = this.posX >> 4;
                screenY = this.posY >> 4;
                break;
            case 1:
                if (!this.crashed) {
                    int wind;
                    --this.timer;
                    this.jitter = updateJitter();
                    // flapForce of ±138 is larger than the ±89 cap, so a held key turns the player
                    // at full speed within one frame.
                    velX += this.flapForce;
                    wind = windForce();
                    velX += (wind >> 3) + this.jitter;
                    velX = Math.max(Math.min(89, velX), -89);
                    // Gravity adds 7 a frame; the fall speed is capped at 206 and the rise at 137.
                    velY += this.gravityStep;
                    velY = Math.max(Math.min(206, velY), -137);
                    this.posY += velY;
                    this.posX += velX;
                    // At a wall the position is pinned and velX points back inward; a fast fall
                    // (velY over 68) is slowed by 7 * 5 / 4 = 8.
                    if ((this.posX >> 4) > this.maxX) {
                        this.posX = this.maxX << 4;
                        velX = -89;
                        if (velY > 68) {
                            velY -= this.gravityStep * 5 / 4;
                        }
                    }

                    if ((this.posX >> 4) < this.minX) {
                        this.posX = this.minX << 4;
                        velX = 89;
                        if (velY > 68) {
                            velY -= this.gravityStep * 5 / 4;
                        }
                    }

                    screenX = this.posX >> 4;
                    screenY = this.posY >> 4;
                    break;
                }
                break;
            case 2:
                if (!this.crashed) {
                    // setState(2) sets glideAccel to -7, so the player speeds upward to at most
                    // 275; after a crash, the current velY keeps moving the player.
                    velY += this.glideAccel;
                    velY = Math.max(Math.min(275, velY), -275);
                }

                this.posY += velY;
                screenY = this.posY >> 4;
                // Each rising frame with energy left converts 1 energy into 10 points.
                if (velY < 0 && this.energy > 0) {
                    addEnergy(-1);
                    this.score += 10;
                }
                break;
            
			case 3:
                ++this.frameCounter;
                // spinDecay is negative, so spin rises by 14 and is then held at or below 0;
                // starting from 0, it stays 0.
                spin -= this.spinDecay;
                spin = Math.min(0, spin);
                worldX += spin;
                velY += this.fallAccel;
                // setState(1) runs before this frame's move, so the move below still happens once,
                // and phase 1 takes over on the next update.
                if ((this.posX >> 4) < this.maxX) {
                    setState(1);
                }

                if ((this.posY >> 4) > this.ceilingY) {
                    setState(1);
                }

                // velX gains 1 every frame and 1 more every third frame, about 4 every 3 frames.
                ++velX;
                if (this.frameCounter % 3 == 0) {
                    ++velX;
                }

                this.posY += velY;
                this.posX += velX;
                screenX = this.posX >> 4;
                screenY = this.posY >> 4;
                break;
                
			case 4:
                // Rest phase: the position is only mirrored into the screen and world fields.
                screenX = this.posX >> 4;
                screenY = this.posY >> 4;
                worldX = this.posX;
                worldY = this.posY;
                break;
        }

    }

    /**
     * Sets the start values of phase n and then always stores n in phase; an unknown n only
     * changes phase.
     */
    public final void setState(int n) {
        switch (n) {
            case 0:
                this.posY = this.startPosY;
                this.posX = this.startPosX;
                velX = velY = 0;
                break;

            case 1:
                spin = 0;
                this.randomOffset = 25;
                screenY = 0;
                break;

            case 2:
                this.glideAccel = this.glideKick;
                break;

            // Only reached through setState(3); the switch from phase 0 in update skips this start
            // speed.
            case 3:
                velY = this.startSpeed;
                break;
                
            case 4:
                this.flapForce = 0;
                this.posY = this.startPosY;
                this.posX = this.startPosX;
                velX = velY = 0;
                worldX = this.posX;
                worldY = this.posY;
                spin = 0;
                break;
        }
        
        phase = n;
    }

    /**
     * Once crashed or bonus is set, this returns false until reset. On level 9, landing at velY
     * 150 or less sets bonus and returns false, and faster landings crash; on every other level
     * the first call crashes. Both outcomes stop the vertical motion.
     */
    public final boolean crash() {
    	System.out.println( "vy: "+ velY );
        if (!this.crashed && !this.bonus) {
        	if( Game.instance.levelIndex == 9 )
        	{
        		if( velY > speedCap )
        		{
        			velY = 0;
        			this.crashed = true;
        			return true;
        		}
        		else
                {
                	velY = 0;
                	this.bonus = true;
                	if( Game.instance.levelIndex == 9 )
                		return false;
                }
        	}

            if (Game.instance.levelIndex != 9) {
                velY = 0;
                this.crashed = true;
                return true;
                }
            }
        return false;
    }

    public final int getAngle() {
    	// Scaled by 100/1700 in fixed point: targetY 170 pixels below the player gives 272000 /
    	// 1700 = 160, shifted to 10, so the angle is 98.
    	return (108 - (((((((this.targetY - getY()) * 100) << 4)  / 1700) >> 4))));
    }

    /**
     * The table has 101 entries at indices 0..100. Negative n wraps by adding 100, so -25 reads
     * 75, and n above 100 is taken mod 100, so 130 reads 30; n must be at least -100.
     */
    public final int sin(int n) {
        if (n < 0) {
            n = 100 + n;
        }

        if (n > 100) {
            n %= 100;
        }

        return this.sineTable[n];
    }

    public final int getScoreBlink() {
        return this.cooldown % 2;
    }

    public final int pointsFor(int n) {
        // Scores only in the falling and jumping phases, except code 33, which scores in any
        // phase; a score starts the 10-frame blink.
        if (phase != 1 && phase != 3 && n != 33) {
            return 0;
        } else {
            this.cooldown = 10;
            this.score += this.pointValues[n - 25];
            return this.pointValues[n - 25];
        }
    }

    public final void collect(int i)
    {
    	addEnergy( energyCosts[i-25] );
    }
    
    /**
     * Energy is clamped to 0..50, so gains and costs past the limits are lost.
     */
    public final void addEnergy(int n) {
        this.energy += n;
        this.energy = Math.max(0, Math.min(50, this.energy));
    }

    /**
     * Returns to the rest phase with a full 50 energy and no score, crash or bonus.
     */
    public final void reset() {
        setState(4);
        this.crashed = false;
        this.bonus = false;
        this.score = 0;
        this.energy = 50;
    }

    private int randomInt(int n) {
        // The sign is kept by %, so the result lies in -(n-1)..n-1; updateJitter takes the
        // absolute value after mod 100.
        return (this.random.nextInt() >> 1) % n;
    }
}
