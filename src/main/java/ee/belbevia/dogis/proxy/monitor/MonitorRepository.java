/*
 * Spring Data repository whose getStatus call Database uses as a connectivity probe;
 * @NoRepositoryBean stops Spring instantiating this interface directly.
 */
package ee.belbevia.dogis.proxy.monitor;

import java.io.Serializable;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

@NoRepositoryBean
public interface MonitorRepository extends Repository<MonitorRepository.DummyEntity, Serializable> {

  public Integer getStatus();
  
  /**
   * Minimal entity with only an id, here to fill the repository's entity type parameter.
   */
  @Entity
  static class DummyEntity {
	  @Id
	  private String id;
  }
}
