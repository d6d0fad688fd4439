import javax.microedition.lcdui.Graphics;

/**
 * One object of play in GameScreen's pool of 200 slots. type is the sprite index of spritePaths:
 * 0 the player's tank, 1 to 12 enemies, 13 to 18 the stage bosses, 19 an explosion, 20 to 22
 * enemy shots, 23 the laser, 24 an item, 25 and 29 gun shots, 26 a wingman, 27 the support unit,
 * 28 a missile and 30 the boss warning. Positions are world coordinates in 1/256 px; the camera
 * scrolls along y, and x grows away from the ground.
 *
 * GameScreen.cfgA and cfgB hold three value pairs per type at type * 3 + k: k 0 is hit points (the
 * damage, for a shot) and the score of a kill, k 1 the frames between shots and the shot speed in
 * px per frame, k 2 the frames per animation step and the item drop chance in percent.
 */
final class Actor {
    static Actor player;
    static short[] tempRect = new short[4];
    private static short[] otherRect = new short[4];
    /**
     * 0 starts the bomb flash, which drawScene then counts up.
     */
    static int flashTimer = 10;
    /**
     * The end of the track line in world y, 1/256 px.
     */
    static int trackLimit;
    static int bombs;
    static int score;
    static int kills;
    /**
     * The run's upgrade points earned by items, carried between stages.
     */
    static int levelState;
    /**
     * The run's extra lives, one for each stage in which all four item kinds were picked up.
     */
    static int levelExtra;
    /**
     * Gun, laser, wingmen, missiles and support. During play each level is one lower than the
     * upgrade screen shows, so -1 is none.
     */
    static int[] upgrades = new int[5];
    static int upgradePoints;
    static Actor[] wingmen;
    static Actor support;
    /**
     * The item kinds picked up in this stage.
     */
    static boolean[] upgradeFlags = new boolean[4];
    static int stat7;
    static int stat20;
    static int stat41;
    static int stat47;
    static int stat50;
    static int stat53;
    static int stat59;
    static int stat64;
    static int stat65;
    static int stat66;
    static int stat67;
    static int stat68;
    static int stat69;
    /**
     * First values of the pairs that the strings set, 0 where the table's own value applies.
     */
    private static short[] stats = new short[90];
    private static int groundX;
    /**
     * Wingman places around the tank in px, for up to three wingmen.
     */
    private static final int[] WING_X = {45, 45, 70};
    private static final int[] WING_Y = {-24, 24, 0};

    int index = -1;
    int levelId;
    int type;
    int layer;
    int posX;
    int posY;
    /**
     * Lives of the player, hit points of everything else.
     */
    int lives;
    private int velX;
    private int velY;
    private int frame;
    private int flip;
    private int age;
    /**
     * Frames left: the player's recovery after a hit, a dead boss's burning, the warning's time.
     */
    private int timer;
    private int path;
    /**
     * The current point of the path; a wingman's place.
     */
    private int point;
    private int pointTimer;

    /**
     * Sets the first value of pair id to value, in place of the table's, and returns it.
     */
    static int stat(int id, int value) {
        return stats[id] = (short) value;
    }

    private static int value(int id) {
        return stats[id] != 0 ? stats[id] : GameScreen.cfgA[id];
    }

    private int cfgA(int k) {
        return value(type * 3 + k);
    }

    private int cfgB(int k) {
        return GameScreen.cfgB[type * 3 + k];
    }

    final void reset() {
        type = 0;
        layer = -1;
        posX = 0;
        posY = 0;
        lives = 0;
        velX = 0;
        velY = 0;
        frame = 0;
        flip = 0;
        age = 0;
        timer = 0;
        path = -1;
        point = 0;
        pointTimer = 0;
    }

    /**
     * A level object reads its record: type at +2, path at +3, x and y in px at +8 and +10.
     */
    final boolean init(int slot, int id) {
        reset();
        index = slot;
        levelId = id;
        if (id >= 0) {
            byte[] data = GameScreen.levelBytes;
            int pos = GameScreen.levelOffsets[id];
            type = data[pos + 2];
            path = data[pos + 3];
            posX = (short) GameScreen.readBytesBE(data, pos + 8, 2) << 8;
            posY = (short) GameScreen.readBytesBE(data, pos + 10, 2) << 8;
            setup();
        }
        return true;
    }

    private void setup() {
        if (type == 0) {
            player = this;
            lives = Integer.parseInt(GameScreen.strings[GameScreen.stage]) + levelExtra;
            layer = 2;
        } else if (type <= 18) {
            lives = cfgA(0);
            layer = 1;
        } else if (type == 19 || type == 30) {
            layer = 4;
        } else if (type == 24 || type == 26 || type == 27) {
            layer = 2;
        } else {
            lives = 1;
            layer = 3;
        }
    }

    /**
     * The player starts the camera and brings its followers; the stage's boss stops the scroll.
     */
    final void onSpawn() {
        if (type == 0) {
            groundX = posX;
            GameScreen.initScroll();
            afterSpawn();
        } else if (type == GameScreen.stage + 13) {
            GameScreen.scrolling = false;
            create(30, 0, 200 << 8, GameScreen.scrollY + 160 << 8, false).timer = 40;
        }
    }

    final boolean release() {
        return true;
    }

    /**
     * Creates a runtime object of the given type with frame n; flag mirrors it along y.
     */
    static Actor create(int type, int n, int x, int y, boolean flag) {
        Actor actor = GameScreen.allocSprite(-1, false);
        if (actor != null) {
            actor.type = type;
            actor.frame = n;
            actor.posX = x;
            actor.posY = y;
            actor.flip = flag ? 1 : 0;
            actor.setup();
        }
        return actor;
    }

    /**
     * One wingman per wingmen level, none at -1.
     */
    static Actor[] createWingmen() {
        int count = upgrades[2] + 1;
        if (count <= 0 || player == null) {
            return null;
        }
        Actor[] made = new Actor[count];
        for (int i = 0; i < count; i++) {
            made[i] = create(26, 0, player.posX, player.posY, false);
            made[i].point = i;
            made[i].follow();
        }
        return made;
    }

    /**
     * Frees every object but the player, moves the camera back to the start with the player at
     * the same place on screen, and gives the upgrade screen its points again.
     */
    static void clearLevel() {
        for (int idx = GameScreen.listHead; idx >= 0;) {
            int next = GameScreen.nextLinks[idx];
            if (GameScreen.sprites[idx] != player) {
                GameScreen.freeSprite(idx);
            }
            idx = next;
        }
        wingmen = null;
        support = null;
        if (player != null) {
            player.posY -= GameScreen.scrollY << 8;
        }
        GameScreen.scrollX = 0;
        GameScreen.scrollY = 0;
        GameScreen.scrolling = false;
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i] = 0;
        }
        upgradePoints = levelState + value(0);
        upgradeFlags = new boolean[4];
    }

    /**
     * Starts the track at the player and, outside the upgrade screen (which builds them as points
     * are spent), the wingmen and the support unit of the current levels.
     */
    static void afterSpawn() {
        trackLimit = player.posY;
        if (GameScreen.gameMode != 49) {
            wingmen = createWingmen();
            if (upgrades[4] >= 0) {
                support = create(27, 0, player.posX, player.posY, false);
                support.follow();
            }
        }
    }

    final void update() {
        age++;
        if (type == 0) {
            updatePlayer();
        } else if (type <= 18) {
            updateEnemy();
        } else if (type == 19) {
            frame = animationStep();
            if (frame >= frameCount()) {
                GameScreen.freeSprite(index);
            }
        } else if (type == 30) {
            if (--timer <= 0) {
                GameScreen.freeSprite(index);
            }
        } else if (type == 24) {
            if (player.lives > 0 && overlaps(player)) {
                pickUp();
                GameScreen.freeSprite(index);
            } else if (offScreen()) {
                GameScreen.freeSprite(index);
            }
        } else if (type == 26 || type == 27) {
            follow();
            if (GameScreen.gameMode == 10 && player.lives > 0 && age % cfgA(1) == 0) {
                shoot(25, type == 27 ? 6 : 0, 8);
            }
        } else {
            updateShot();
        }
    }

    /**
     * Rides the scroll, moves along y with masks 1 and 2, jumps with 8 (128 and 8192 jump
     * sideways), drops a bomb with 1048576 or 512 and fires its weapons by itself.
     */
    private void updatePlayer() {
        if (GameScreen.gameMode != 10 || lives <= 0) {
            return;
        }
        if (timer > 0) {
            timer--;
        }
        if (GameScreen.scrolling) {
            posY += GameScreen.scrollVelX << 8;
        }
        if (GameScreen.isHeld(1)) {
            posY -= 3 << 8;
        }
        if (GameScreen.isHeld(2)) {
            posY += 3 << 8;
        }
        if (posX == groundX && (GameScreen.isPressed(8) || GameScreen.isPressed(128) || GameScreen.isPressed(8192))) {
            velX = 9 << 8;
            velY = GameScreen.isPressed(128) ? -3 << 8 : GameScreen.isPressed(8192) ? 3 << 8 : 0;
        }
        if (velX != 0 || posX != groundX) {
            posX += velX;
            posY += velY;
            velX -= 128;
            if (posX <= groundX) {
                posX = groundX;
                velX = 0;
                velY = 0;
            }
        }
        int top = GameScreen.scrollY + 16 << 8;
        int bottom = GameScreen.scrollY + 300 << 8;
        posY = posY < top ? top : posY > bottom ? bottom : posY;
        frame = animationStep() % frameCount();
        if ((GameScreen.isPressed(1048576) || GameScreen.isPressed(512)) && bombs > 0) {
            bomb();
        }
        if (age % cfgA(1) == 0) {
            int guns = upgrades[0] < 1 ? 1 : upgrades[0] + 1;
            for (int i = 0; i < guns; i++) {
                shoot(upgrades[0] >= 2 ? 29 : 25, i * 3, 8);
            }
        }
        if (upgrades[1] >= 0 && age % (24 - upgrades[1] * 6) == 0) {
            shoot(23, 0, 14);
        }
        if (upgrades[3] >= 0 && age % 30 == 0) {
            for (int i = 0; i <= upgrades[3]; i++) {
                shoot(28, i + 1, 4);
            }
        }
    }

    /**
     * One fewer bomb: the flash, the shake, and every enemy and enemy shot on screen hit hard.
     */
    private static void bomb() {
        bombs--;
        flashTimer = 0;
        GameScreen.startShake();
        for (int idx = GameScreen.listHead; idx >= 0; idx = GameScreen.nextLinks[idx]) {
            Actor actor = GameScreen.sprites[idx];
            if (actor.type >= 1 && actor.type <= 22 && actor.type != 19 && !actor.offScreen()) {
                actor.lives -= actor.type >= 13 && actor.type <= 18 ? 20 : actor.lives;
            }
        }
    }

    /**
     * Animation steps so far, at the type's frames per step.
     */
    private int animationStep() {
        return age / Math.max(1, cfgA(2));
    }

    private int frameCount() {
        return GameScreen.spriteSheets[type].frameRects.length >> 3;
    }

    private void shoot(int shotType, int vx, int vy) {
        create(shotType, 0, posX, posY, false).setVelocity(vx << 8, vy << 8);
    }

    private void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    /**
     * Wingmen keep their place around the tank, the support unit rides 20 px ahead of it.
     */
    private void follow() {
        if (type == 26) {
            posX = player.posX + (WING_X[point] << 8);
            posY = player.posY + (WING_Y[point] << 8);
        } else {
            posX = player.posX;
            posY = player.posY + (20 << 8);
        }
    }

    /**
     * Follows its path, fires at the player, hurts it on contact, and dies at no hit points. A
     * level object that dies or falls behind the camera never spawns again.
     */
    private void updateEnemy() {
        boolean boss = type >= 13;
        if (lives <= 0) {
            // A boss burns for 30 frames before the stage ends.
            if (boss && ++timer < 30) {
                if (timer % 5 == 0) {
                    create(19, 0, posX + (GameScreen.randRange(-20, 20) << 8), posY + (GameScreen.randRange(-20, 20) << 8), false);
                }
                return;
            }
            die(boss);
            return;
        }
        boolean fires = false;
        if (path >= 0) {
            short[][] points = GameScreen.pathPoints[path];
            short[] step = points[point];
            posX += step[0];
            posY += step[1];
            if (GameScreen.pathMeta[path][1] != 0 && GameScreen.scrolling) {
                posY += GameScreen.scrollVelX << 8;
            }
            flip = step[5];
            fires = step[3] != 0;
            if (++pointTimer >= step[2]) {
                pointTimer = 0;
                if (++point >= points.length) {
                    point = GameScreen.pathMeta[path][0];
                }
            }
        }
        frame = animationStep() % frameCount();
        if (player == null || player.lives <= 0) {
            return;
        }
        if (fires && GameScreen.gameMode == 10 && age % cfgA(1) == 0) {
            int shotType = boss ? 20 + (age / cfgA(1) & 1) : 22;
            Actor shot = create(shotType, 0, posX, posY, true);
            int dx = player.posX - posX;
            int dy = player.posY - posY;
            int far = Math.max(Math.abs(dx), Math.abs(dy));
            int length = Math.max(256, far + Math.min(Math.abs(dx), Math.abs(dy)) / 2);
            shot.setVelocity((int) ((long) dx * cfgB(1) * 256 / length), (int) ((long) dy * cfgB(1) * 256 / length));
        }
        if (overlaps(player)) {
            player.hit();
        }
        if (!boss && ((posY >> 8) < GameScreen.scrollY - 64 || offScreen())) {
            leave();
            GameScreen.freeSprite(index);
        }
    }

    private void die(boolean boss) {
        kills++;
        score += cfgB(0);
        create(19, 0, posX, posY, false);
        if (!boss && GameScreen.randRange(1, 100) <= cfgB(2)) {
            create(24, GameScreen.randRange(0, 3), posX, posY, false);
        }
        leave();
        if (boss) {
            GameScreen.setScreen(32);
        }
        GameScreen.freeSprite(index);
    }

    private void leave() {
        if (levelId >= 0) {
            GameScreen.spriteFlags[levelId] |= 0x400;
        }
    }

    /**
     * A hit costs one life, none while bonusReady or for 30 frames after a hit. The last one
     * starts the fail screen.
     */
    private void hit() {
        if (GameScreen.bonusReady || timer > 0 || lives <= 0 || GameScreen.gameMode != 10) {
            return;
        }
        lives--;
        timer = 30;
        GameScreen.startShake();
        if (lives <= 0) {
            GameScreen.setScreen(37);
        }
    }

    /**
     * An item is one more upgrade point for the run, up to what the upgrade screen can spend. The
     * fourth kind picked up in a stage is one more life.
     */
    private void pickUp() {
        if (levelState + value(0) < 15) {
            levelState++;
        }
        if (!upgradeFlags[frame]) {
            upgradeFlags[frame] = true;
            if (upgradeFlags[0] && upgradeFlags[1] && upgradeFlags[2] && upgradeFlags[3]) {
                levelExtra++;
                player.lives++;
            }
        }
    }

    /**
     * Shots fly until they leave the screen. Player shots hurt the first enemy they touch by
     * their damage (the laser goes on through it); missiles turn towards the first enemy alive.
     * Enemy shots hit the player.
     */
    private void updateShot() {
        boolean enemyShot = type >= 20 && type <= 22;
        if (type == 28) {
            Actor target = findEnemy(false);
            if (target != null) {
                velX += target.posX > posX ? 64 : -64;
                velY += target.posY > posY ? 64 : -64;
            }
        }
        posX += velX;
        posY += velY;
        if (lives <= 0 || offScreen()) {
            GameScreen.freeSprite(index);
        } else if (enemyShot) {
            if (player.lives > 0 && overlaps(player)) {
                player.hit();
                GameScreen.freeSprite(index);
            }
        } else {
            Actor target = findEnemy(true);
            if (target != null) {
                target.lives -= cfgA(0);
                if (type != 23) {
                    GameScreen.freeSprite(index);
                }
            }
        }
    }

    private Actor findEnemy(boolean touching) {
        for (int idx = GameScreen.listHead; idx >= 0; idx = GameScreen.nextLinks[idx]) {
            Actor actor = GameScreen.sprites[idx];
            if (actor.type >= 1 && actor.type <= 18 && actor.lives > 0 && (!touching || overlaps(actor))) {
                return actor;
            }
        }
        return null;
    }

    private boolean offScreen() {
        int x = (posX >> 8) - GameScreen.scrollX;
        int y = (posY >> 8) - GameScreen.scrollY;
        return x < -64 || x > 304 || y < -64 || y > 384;
    }

    /**
     * Bodies are the first rectangle of the current frame, placed at the position.
     */
    private void body(short[] rect) {
        short[] rects = GameScreen.spriteSheets[type].frameRects;
        System.arraycopy(rects, frame << 3, rect, 0, 4);
        GameScreen.offsetRect(rect, posX >> 8, posY >> 8);
    }

    private boolean overlaps(Actor other) {
        body(tempRect);
        other.body(otherRect);
        return tempRect[0] < otherRect[2] && tempRect[2] > otherRect[0] && tempRect[1] < otherRect[3] && tempRect[3] > otherRect[1];
    }

    final void draw(Graphics g) {
        GameScreen.spriteSheets[type].drawFrame(0, frame, (posX >> 8) - GameScreen.scrollX, (posY >> 8) - GameScreen.scrollY,
                (flip & 2) != 0, (flip & 1) != 0);
    }
}
