/*
 * Keeps one rank-board entry in four public, changeable fields that the constructor fills in
 * order: id, name, score, country.
 */
package sbuild.fastgame.imbetterthanu.Controller;

/**
 * One row of the rank board.
 */
public class RankObj {
    public int id;
    public String name;
    public int score;
    public String country;

    public RankObj(int id, String name, int score, String country) {
        this.id = id;
        this.name = name;
        this.score = score;
        this.country = country;
    }
}
