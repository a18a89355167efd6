/**
 * Gate that cycles through states 0, 1, 2 and 3 when activated, pushing characters aside during
 * state 3.
 */
public class Guard extends Actor {
   /**
    * Counts updates in state 2; cleared when state 1 ends.
    */
   int waitTimer;
   int waitDuration;
   /**
    * Capacity four; register fills slots in call order.
    */
   Switch[] switches;
   int switchCount;

   /**
    * true parses sequences "g" from the current stream; false shares guardTemplate's sequences and
    * image.
    */
   public Guard( boolean withData ) {
       if (withData) {
           this.loadData( "g", false, false );
       } else {
           this.copyFrom( Game.guardTemplate );
       }
       this.waitTimer = 0;
       this.switchCount = 0;
       this.standing = false;
       this.falling = false;
       this.switches = new Switch[4];
   }

   /**
    * On layer 0 an extra 3 by 34 strip from sheet x 65 is drawn 7 pixels right of posX and 46
    * above posY; super.draw then draws the frame only if layer matches.
    */
   final void draw(int layer) {
       if (layer == 0) {
           short srcX = this.current.srcX[this.frameIndex];
           int drawW = 3;
           int drawX = this.posX - Game.level.scrollTargetX;
           int drawY = this.posY - Game.level.scrollTargetY;
           drawX += 7;
           drawY -= 46;
           if (drawX < 176 && drawY < 208 && drawX + drawW >= 0 && drawY + 34 >= 0) {
               Game.graphics.setClip( 0, 0, 176, 208 );
               Game.graphics.clipRect( drawX, drawY, drawW, 34 );
               Game.directGraphics.drawImage( this.image, drawX - 65, drawY, 20, 0 );
           }
       }
       super.draw( layer );
   }

   final void update() {
       super.update();
       // The layer field picks the draw layer, so the gate draws in front or behind
       // depending on where the player stands.
       if (Game.player.posX > this.posX && !Game.player.swordDrawn) {
           this.layer = 0;
       } else {
           this.layer = 1;
       }
       // Cycle: 1 plays sequence 1 then enters 2; 2 waits waitDuration updates then starts 3; 3
       // plays sequence 3, pushing characters, then returns to 0.
       if (this.state != 1) {
           if (this.state == 2) {
               ++this.waitTimer;
               // waitDuration is the wait that the level data gives this gate.
               if (this.waitTimer >= this.waitDuration) {
                   this.setState( 3, 3 );
               }

           } else if (this.state == 3) {
               if (this.isAnimationDone()) {
                   this.setState( 0, 0 );
               }
               // While state 3 is in its blocking frames, any character overlapping the gate is
               // moved to whichever side it was already on.
               if (this.current.srcX[this.frameIndex] <= 38 && !this.isOutOfView()) {
                   int characterCount = Game.level.characterCount;
                   for (int i = 0; i < characterCount; ++i) {
                       Actor actor = Game.level.characters[i];
                       int actorFrame = actor.frameIndex;
                       int actorY = actor.posY;
                       // Same vertical band as the gate test in moveBy.
                       if (actorY > this.posY - 8 && actorY < this.posY + 3) {
                           int actorX = actor.posX + (actor.facing == 0 ? -actor.current.pivotX[actorFrame] : actor.current.pivotX[actorFrame]);
                           int clipStart = actorX;
                           int clipEnd = actorX;
                           if (actor.facing == 0) {
                               clipEnd = actorX + actor.current.width[actorFrame];
                           } else {
                               clipStart = actorX - actor.current.width[actorFrame];
                           }
                           // The gate's posX, widened by 2 each side, must touch the box; offset
                           // keeps posX's place in the box. Gate at 100, actor posX 98 facing 0,
                           // pivot 4, width 10: box 94 to 104, offset 4, newX 82, posX becomes 86.
                           if (this.posX + 2 >= clipStart && this.posX - 2 <= clipEnd) {
                               int offset = actor.posX - clipStart;
                               int newX;
                               if (actor.posX < this.posX) {
                                   // Left side: the box ends 8 pixels left of the gate; right
                                   // side: it starts 9 pixels right.
                                   newX = this.posX - 8 - (clipEnd - clipStart);
                               } else {
                                   newX = this.posX + 9;
                               }
                               actor.posX = newX + offset;
                           }
                       }
                   }
               }

           }
       } else {
           // frameTimer is 0 at frame 1 only on the update that entered it, so the sound plays
           // once per cycle.
           if (this.frameIndex == 1 && this.frameTimer == 0) {
               Game.playSound( 1 );
           }
           if (this.isAnimationDone()) {
               this.waitTimer = 0;
               this.setState( 2, 2 );
           }

       }
   }

   final void handleActivation() {
       // Activation is ignored unless the gate is idle.
       if (this.state == 0) {
           this.setState( 1, 1 );
       }

   }

   /**
    * waitTimer is left as is, since state 1 clears it.
    */
   final void reset() {
       this.setState( 0, 0 );
       this.layer = 1;
   }

   final void register(Switch sw) {
       this.switches[this.switchCount++] = sw;
   }
}
