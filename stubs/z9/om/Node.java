/* Stand-in for the host platform's z9.om.Node: an entity with an id. */
package z9.om;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

@Entity
public class Node {
    @Id
    @GeneratedValue
    private Long id;
}
