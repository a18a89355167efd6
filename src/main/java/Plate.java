/**
 * Sets its draw layer to 0 while the player is in state 11 or right of posX, else 1. While on
 * frame 0 and in view, it calls onTouch on each character with health above 0 and busy false whose
 * posX lies from 8 left to 2 right of posX and posY from 8 above to 3 below; index 0 reaches 16
 * left or 12 right, by facing, when the sword is drawn.
 */
public class Plate extends Actor {
   public Plate( boolean withData ) {
       if (withData) {
           this.loadData( "b", false, false );
       } else {
           this.copyFrom( Game.plateTemplate );
       }
       this.standing = false;
       this.falling = false;
   }

   final void update() {
       super.update();
       if (this.isOutOfView()) {
           return;
       }
       if (Game.player.state == 11) {
           this.layer = 0;
       } else if (Game.player.posX > this.posX) {
           this.layer = 0;
       } else {
           this.layer = 1;
       }
       int characterCount = Game.level.characterCount;
       if (this.frameIndex == 0) {
           for (int i = 0; i < characterCount; ++i) {
               Actor actor = Game.level.characters[i];
               int actorX = actor.posX;
               int actorY = actor.posY;
               int left = 8;
               int right = 2;
               if (actor.health > 0) {
                   // Index 0 is given a wider reach on its facing side while the player's
                   // sword is drawn.
                   if (i == 0 && Game.player.swordDrawn) {
                       if (actor.facing == 0) {
                           left = 16;
                       } else {
                           right = 12;
                       }
                   }
                   // Actors flagged busy, or with no health left, are skipped.
                   if (actorX > this.posX - left && actorX < this.posX + right && actorY > this.posY - 8 && actorY < this.posY + 3 && !actor.busy) {
                       actor.onTouch();
                   }
               }
           }
       }
   }
}
