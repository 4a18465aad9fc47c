package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.baby.entity.ApoBaby;
import com.badlogic.gdx.baby.entity.ApoEntity;
import com.badlogic.gdx.baby.entity.GraphGoodie;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import java.util.ArrayList;

/**
 * One level, read from a level string such as
 * "level:f;baby:x,y;goodie:type,x,y[,value[,time[,round 1|-1]]];...;solution:f" or
 * "level:f;startX:a;endX:b;findthesolution:f". Positions are level units; an entity's position
 * is the centre of its image, whose pixel size turns into units by the scale addX.
 * think() lets the baby and the round sweets fall and slide on the sampled curve.
 */
public class BabyGraphLevel {

	/** units per second squared */
	private static final double GRAVITY = 20;
	/** share of the speed along the curve lost per second */
	private static final double FRICTION = 0.3;
	/** a rise of the ground steeper than this (units) within one step stops the entity like a wall */
	private static final double WALL = 2;

	private final ScreenModel owner;
	private final String levelString;
	private String startLevel = "";
	private String solution = "";
	private boolean findTheSolution;
	private double minX = -20, maxX = 20;
	private ApoBaby baby;
	private final ArrayList<GraphGoodie> goodies = new ArrayList<GraphGoodie>();
	private boolean wrongOrder;

	public BabyGraphLevel(ScreenModel owner, String levelString) {
		this.owner = owner;
		this.levelString = levelString;
		for (String part : levelString.split(";")) {
			int colon = part.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = part.substring(0, colon).trim();
			String value = part.substring(colon + 1).trim();
			String[] v = value.split(",");
			if (key.equals("level")) {
				startLevel = value;
			} else if (key.equals("baby")) {
				baby = new ApoBaby(image(-1), Float.parseFloat(v[0]), Float.parseFloat(v[1]));
			} else if (key.equals("goodie")) {
				int type = Integer.parseInt(v[0]);
				addGoodie(new GraphGoodie(image(type), type, Float.parseFloat(v[1]), Float.parseFloat(v[2]),
						v.length > 3 ? Integer.parseInt(v[3]) : -1, v.length > 4 ? Integer.parseInt(v[4]) : -1,
						v.length > 5 && Integer.parseInt(v[5]) == 1));
			} else if (key.equals("solution")) {
				solution = value;
			} else if (key.equals("findthesolution")) {
				solution = value;
				findTheSolution = true;
			} else if (key.equals("startX")) {
				minX = Double.parseDouble(value);
			} else if (key.equals("endX")) {
				maxX = Double.parseDouble(value);
			}
		}
		if (baby == null) {
			baby = new ApoBaby(image(-1), 0, 0);
		}
	}

	/** the images come from the panel: types 0..3 are the sweets, others the baby */
	private TextureRegion image(int type) {
		BabyGraphPanel panel = owner.getGame();
		TextureRegion[] images = { panel.iGoodieQuadChocolate, panel.iGoodieQuadCookie, panel.iGoodieRoundCookie,
				panel.iGoodieRoundCookieTwo };
		return type >= 0 && type < images.length ? images[type] : panel.iBaby;
	}

	/** every entity back to its start */
	public void init() {
		wrongOrder = false;
		baby.init();
		for (GraphGoodie goodie : goodies) {
			goodie.init();
		}
	}

	public String getStartLevel() {
		return startLevel;
	}

	public String getLevelString() {
		return levelString;
	}

	public String getSolution() {
		return solution;
	}

	public boolean isFindTheSolution() {
		return findTheSolution;
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public ApoBaby getBaby() {
		return baby;
	}

	public ArrayList<GraphGoodie> getGoodies() {
		return goodies;
	}

	public void addGoodie(GraphGoodie goodie) {
		goodies.add(goodie);
	}

	/** the level string with the given function and the entities where they are now */
	public String getCompleteLevelString(String function) {
		StringBuilder s = new StringBuilder("level:").append(function);
		s.append(";baby:").append(num(baby.getX())).append(',').append(num(baby.getY()));
		for (GraphGoodie g : goodies) {
			s.append(";goodie:").append(g.getType()).append(',').append(num(g.getX())).append(',')
					.append(num(g.getY())).append(',').append(g.getValue()).append(',').append(g.getTime())
					.append(',').append(g.isRound() ? 1 : -1);
		}
		if (solution.length() > 0 && !findTheSolution) {
			s.append(";solution:").append(solution);
		}
		return s.toString();
	}

	private static String num(float f) {
		return f == (int) f ? String.valueOf((int) f) : Float.toString(f);
	}

	/**
	 * "" when the curve value y in the column x (x truncated) leaves the baby and the round sweets
	 * on or above the ground, else the reason. Play lifts an entity onto a curve that rises no more
	 * than WALL above it, so such a curve counts as the ground it stands on.
	 */
	public String isThatYOkForTheEntities(int x, double y) {
		if (!findTheSolution && (int) baby.getX() == x && y > baby.getY() + WALL) {
			return "the function is above the baby";
		}
		for (GraphGoodie goodie : goodies) {
			if (goodie.isRound() && (int) goodie.getX() == x && y > goodie.getY() + WALL) {
				return "the function is above a round sweet";
			}
		}
		return "";
	}

	/**
	 * One step: gravity, sliding on the curve given by yValues (x = -105 .. 105 in steps of 0.1),
	 * collecting sweets (in order, and staying the time in timed ones).
	 */
	public void think(int delta, boolean bSound, ArrayList<Double> yValues, double addX) {
		if (findTheSolution || yValues.size() < 2) {
			return;
		}
		double dt = delta / 1000.0;
		move(baby, dt, yValues);
		for (GraphGoodie goodie : goodies) {
			if (goodie.isRound() && !goodie.isCollected()) {
				move(goodie, dt, yValues);
			}
		}
		for (GraphGoodie goodie : goodies) {
			if (goodie.isCollected()) {
				continue;
			}
			boolean inside = Math.abs(goodie.getX() - baby.getX()) < (goodie.getWidth() + baby.getWidth()) / 2 / addX
					&& Math.abs(goodie.getY() - baby.getY()) < (goodie.getHeight() + baby.getHeight()) / 2 / addX;
			if (!inside) {
				goodie.setCurTime(0);
			} else if (goodie.getTime() > 0 && goodie.getCurTime() + delta < goodie.getTime()) {
				goodie.setCurTime(goodie.getCurTime() + delta);
			} else {
				goodie.setCollected(true);
				if (goodie.getValue() >= 0) {
					for (GraphGoodie other : goodies) {
						if (!other.isCollected() && other.getValue() >= 0 && other.getValue() < goodie.getValue()) {
							wrongOrder = true;
						}
					}
				}
				if (bSound) {
					AssetLoader.click.play();
				}
			}
		}
	}

	private void move(ApoEntity e, double dt, ArrayList<Double> yValues) {
		double x = e.getX(), y = e.getY();
		double vx = e.getVecX(), vy = e.getVecY() - GRAVITY * dt;
		double newX = x + vx * dt, newY = y + vy * dt;
		double ground = groundAt(yValues, newX);
		if (newY < ground && ground - newY > WALL && ground - groundAt(yValues, x) > WALL) {
			// a wall: stay in front of it
			newX = x;
			vx = 0;
			ground = groundAt(yValues, newX);
		}
		if (newY <= ground) {
			newY = ground;
			double s = (groundAt(yValues, newX + 0.1) - groundAt(yValues, newX - 0.1)) / 0.2;
			double norm = Math.sqrt(1 + s * s);
			double vn = (-s * vx + vy) / norm;
			if (vn < 0) {
				vx += s / norm * vn;
				vy -= vn / norm;
			}
			double damping = Math.max(0, 1 - FRICTION * dt);
			vx *= damping;
			vy *= damping;
		}
		e.setX((float) newX);
		e.setY((float) newY);
		e.setVecX((float) vx);
		e.setVecY((float) vy);
	}

	private static double groundAt(ArrayList<Double> yValues, double x) {
		double pos = (x - BabyGraphConstants.MINX) * 10;
		int i = (int) Math.floor(pos);
		if (i < 0) {
			return yValues.get(0);
		} else if (i >= yValues.size() - 1) {
			return yValues.get(yValues.size() - 1);
		}
		double frac = pos - i;
		return yValues.get(i) * (1 - frac) + yValues.get(i + 1) * frac;
	}

	public boolean isLevelSolved() {
		for (GraphGoodie goodie : goodies) {
			if (!goodie.isCollected()) {
				return false;
			}
		}
		return !wrongOrder;
	}

	public boolean isWrongOrder() {
		return wrongOrder;
	}

	/** true when the baby or a round sweet left the field of -105 .. 105 */
	public boolean isSomethingOutsideBorder() {
		if (outside(baby)) {
			return true;
		}
		for (GraphGoodie goodie : goodies) {
			if (goodie.isRound() && !goodie.isCollected() && outside(goodie)) {
				return true;
			}
		}
		return false;
	}

	private static boolean outside(ApoEntity e) {
		return e.getX() < BabyGraphConstants.MINX || e.getX() > BabyGraphConstants.MAXX
				|| e.getY() < BabyGraphConstants.MINX || e.getY() > BabyGraphConstants.MAXX;
	}

	public void render(BabyGraphPanel panel, double middleX, double middleY, double addX, double addY) {
		render(panel, middleX, middleY, addX, addY, -1000, -1000);
	}

	/** draws the sweets and the baby; the entity under the mouse shows its coordinates */
	public void render(BabyGraphPanel panel, double middleX, double middleY, double addX, double addY,
			double mouseX, double mouseY) {
		if (findTheSolution) {
			return;
		}
		ArrayList<ApoEntity> entities = new ArrayList<ApoEntity>();
		for (GraphGoodie goodie : goodies) {
			if (!goodie.isCollected()) {
				entities.add(goodie);
			}
		}
		entities.add(baby);

		panel.spriteBatch.begin();
		panel.spriteBatch.enableBlending();
		for (ApoEntity e : entities) {
			if (e.getIBackground() != null) {
				panel.spriteBatch.draw(e.getIBackground(), sx(e, middleX, addX) - e.getWidth() / 2,
						sy(e, middleY, addY) - e.getHeight() / 2);
			}
		}
		panel.spriteBatch.end();

		panel.getRenderer().begin(ShapeRenderer.ShapeType.Line);
		panel.getRenderer().setColor(1, 0, 0, 1);
		for (ApoEntity e : entities) {
			if (e.isBSelect()) {
				panel.getRenderer().rect(sx(e, middleX, addX) - e.getWidth() / 2 - 2,
						sy(e, middleY, addY) - e.getHeight() / 2 - 2, e.getWidth() + 4, e.getHeight() + 4);
			}
		}
		panel.getRenderer().end();

		for (ApoEntity e : entities) {
			float x = sx(e, middleX, addX), y = sy(e, middleY, addY);
			if (e instanceof GraphGoodie) {
				GraphGoodie g = (GraphGoodie) e;
				if (g.getValue() >= 0) {
					panel.drawString(String.valueOf((char) ('A' + g.getValue() % 26)), x, y - 8,
							BabyGraphConstants.COLOR_WHITE, 1, GameScreen.FONT_FPS, true);
				}
				if (g.getTime() > 0) {
					panel.drawString(BabyGraphPanel.round((g.getTime() - g.getCurTime()) / 1000.0, 1), x,
							y + e.getHeight() / 2, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.FONT_FPS, true);
				}
			}
			if (Math.abs(mouseX - x) < e.getWidth() / 2 && Math.abs(mouseY - y) < e.getHeight() / 2) {
				panel.drawString("(" + BabyGraphPanel.round(e.getX(), 2) + " | " + BabyGraphPanel.round(e.getY(), 2) + ")",
						x + e.getWidth() / 2 + 24, y - 8, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.FONT_FPS, false);
			}
		}
	}

	private static float sx(ApoEntity e, double middleX, double addX) {
		return (float) (middleX + e.getX() * addX);
	}

	private static float sy(ApoEntity e, double middleY, double addY) {
		return (float) (middleY - e.getY() * addY);
	}
}
